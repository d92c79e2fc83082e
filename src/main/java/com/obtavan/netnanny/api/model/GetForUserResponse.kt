/*
 * Gson target that pairs a list of users with the action and error fields that BaseResponse
 * requires.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class GetForUserResponse(
        @SerializedName ("users" ) val users : List<User>,
        @SerializedName("action") override val action: String?,
        @SerializedName("error") override val error: String?
): BaseResponse
