/*
 * Gson model of one access request, mapping snake_case JSON keys such as user_id and last_update
 * onto Kotlin properties.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class AccessRequest(
    @SerializedName("id") val id: String,
    @SerializedName("last_update") val lastUpdate: String?,
    @SerializedName("param") val param: String?,
    @SerializedName("reason") val reason: String?,
    @SerializedName("type") val type: String,
    @SerializedName("user_id") val userId: String
)
