/*
 * Maps one logged event from JSON with Gson and nests its details in EventDetails.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

/**
 * As a data class, equality and copy cover all ten properties. Gson fills appVersion (Any?) as a
 * String, Double, Boolean or map, depending on the JSON value.
 */
data class Event(
    @SerializedName("app_name")
    val appName: String?,
    @SerializedName("app_version")
    val appVersion: Any?,
    @SerializedName("details")
    val details: EventDetails?,
    @SerializedName("device_id")
    val deviceId: String?,
    @SerializedName("event_name")
    val eventName: String?,
    @SerializedName("id")
    val id: Long,
    @SerializedName("os_version")
    val osVersion: String?,
    @SerializedName("platform")
    val platform: String?,
    @SerializedName("time")
    val time: String?,
    @SerializedName("user_id")
    val userId: String
)
