/*
 * Overall status of a user: active and connected flags, a last-seen time, and counts of devices
 * that are out of sync or missing.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class UserStatus(
    @SerializedName("active")
    val isActive: Boolean?,
    @SerializedName("is_connected")
    val isConnected: Boolean?,
    @SerializedName("last_seen")
    val lastSeen: String?,
    @SerializedName("devices_out_of_sync")
    val devicesOutOfSyncCount: Int?,
    @SerializedName("devices_missing")
    val devicesMissingCount: Int?
)
