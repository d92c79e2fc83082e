/*
 * Gson-mapped reply carrying one title, null when the JSON has none.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class GetYoutubeTitleResponse(
    @SerializedName("title")
    val title: String?
)
