/*
 * Same id and user body as the grant request, but built with "/request_access/deny".
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class IgnoreRequest constructor(
    @SerializedName("id")
    val id: String,

    @SerializedName("user_id")
    val userId: String
) : BaseRequest("/request_access/deny")
