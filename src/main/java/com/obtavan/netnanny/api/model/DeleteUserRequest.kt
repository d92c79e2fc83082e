/*
 * Passes /user/delete to BaseRequest, identifying the user by userId alone.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class DeleteUserRequest(

    @SerializedName("user_id") val userId: String

) : BaseRequest("/user/delete")
