/*
 * Request passing /account/add to BaseRequest, with everything under body: a brand id, a group
 * with language and optional country, user email and password, a license type and a signup source.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class CreateAccountRequest(

    @SerializedName("body") val body: Body

) : BaseRequest("/account/add") {

    class Body(

        @SerializedName("brand_id") val brandId: Int,
        @SerializedName("group") val group: Group,
        @SerializedName("user") val user: User,
        @SerializedName("license") val license: License,
        @SerializedName("signup_source") val signupSource: String

    )

    /**
     * country is the only nullable value in this request.
     */
    class Group(

        @SerializedName("language") val language: String,
        @SerializedName("country") val country: String?

    )

    class User(

        @SerializedName("email") val email: String,
        @SerializedName("password") val password: String

    )

    class License(

        @SerializedName("license_type") val licenseType: String

    )

}
