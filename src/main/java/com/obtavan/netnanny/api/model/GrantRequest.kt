/*
 * Request body naming an access request and its user, built with the fixed path
 * "/request_access/grant".
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class GrantRequest constructor(
    @SerializedName("id")
    val id: String,

    @SerializedName("user_id")
    val userId: String
) : BaseRequest("/request_access/grant")
