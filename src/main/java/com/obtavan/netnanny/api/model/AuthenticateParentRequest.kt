/*
 * Login request for /authenticate/parent; the nested body defaults brandId to 1 and source to a
 * fixed Android parent-app string.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class AuthenticateParentRequest(
    @SerializedName("body") val body: Body
) : BaseRequest("/authenticate/parent") {

    class Body(
        @SerializedName("email") val email: String,
        @SerializedName("password") val password: String,
        @SerializedName("brand_id") val brandId: Int = 1,
        @SerializedName("source") val source: String = "parent_app_android"
    )
}
