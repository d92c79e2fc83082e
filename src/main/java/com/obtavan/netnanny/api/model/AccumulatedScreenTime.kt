/*
 * Gson model of one screen-time total for a user, device and date string, with the sum held in
 * seconds.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class AccumulatedScreenTime(
    @SerializedName("id") val id: Long,
    @SerializedName("user_id") val userId: String,
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("date") val date: String,
    @SerializedName("sum_in_seconds") val sumInSeconds: Int
)
