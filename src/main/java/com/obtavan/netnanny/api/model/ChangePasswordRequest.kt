/*
 * Request that nests the user id, new password and current password under a body key, and passes
 * /password/update to BaseRequest.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class ChangePasswordRequest(

    @SerializedName("body") val body: Body

) : BaseRequest("/password/update") {

    class Body(

        @SerializedName("user_id") val userId: String,
        @SerializedName("password") val password: String,
        @SerializedName("current_password") val currentPassword: String

    )

}
