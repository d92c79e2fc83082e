/*
 * Passes /user/parental_mode/delete to BaseRequest with only the user id.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class DeleteParentalModeRequest(

    @SerializedName("user_id") val userId: String

) : BaseRequest("/user/parental_mode/delete")
