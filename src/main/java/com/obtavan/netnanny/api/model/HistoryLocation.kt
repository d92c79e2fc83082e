/*
 * Gson model of one location-history entry with coordinates, accuracy, speed, times and device.
 * Every field is nullable, so missing JSON keys become null instead of failing.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class HistoryLocation(
    @SerializedName("accuracy")
    val accuracy: Double?,

    @SerializedName("action")
    val action: String?,

    @SerializedName("address")
    val address: String?,

    @SerializedName("device_id")
    val deviceId: String?,

    @SerializedName("end_time")
    val endTime: String?,

    @SerializedName("friendly_name")
    val friendlyName: String?,

    @SerializedName("id")
    val id: Long?,

    @SerializedName("latitude")
    val latitude: Double?,

    @SerializedName("longitude")
    val longitude: Double?,

    @SerializedName("named_location_id")
    val namedLocationId: Long?,

    @SerializedName("speed")
    val speed: Int?,

    @SerializedName("track_date")
    val trackDate: String?,

    @SerializedName("user_id")
    val userId: String?
)
