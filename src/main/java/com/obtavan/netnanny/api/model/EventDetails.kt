/*
 * Holds the details attached to an Event, mapped from JSON by Gson.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * Because searchTerms is a JsonElement, any JSON shape under that key is kept as a raw tree.
 */
data class EventDetails(
    @SerializedName("category_ids")
    val categoryIds: List<String>?,
    @SerializedName("engine")
    val engine: String?,
    @SerializedName("search_terms")
    val searchTerms: JsonElement?,
    @SerializedName("type")
    val type: String?,
    @SerializedName("url")
    val url: String?
)
