/*
 * Gson model of a saved place with group, name, coordinates and an optional action, accuracy and
 * address.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

/**
 * Accuracy is a Float here, while HistoryLocation reads it as a Double.
 */
class NamedLocation(
    @SerializedName("id")
    val id: Long,
    @SerializedName("group_id")
    val groupId: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("action")
    val action: String?,
    @SerializedName("latitude")
    val latitude: Double,
    @SerializedName("longitude")
    val longitude: Double,
    @SerializedName("accuracy")
    val accuracy: Float?,
    @SerializedName("address")
    val address: String?
)
