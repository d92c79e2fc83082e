/*
 * Request updating a user's profile; userId is top level and the editable fields sit under body.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class UpdateUserRequest(
    @SerializedName("user_id")
    val userId: String,

    @SerializedName("body")
    val body: Body
) : BaseRequest("/user/update") {
    /**
     * Every field defaults to null, so callers pass only what changes, and with default settings
     * Gson omits the nulls.
     */
    class Body(
        @SerializedName("name")
        val name: String? = null,

        @SerializedName("sex")
        val sex: String? = null,

        @SerializedName("age")
        val age: Int? = null,

        @SerializedName("avatar_id")
        val avatarId: String? = null
    )
}
