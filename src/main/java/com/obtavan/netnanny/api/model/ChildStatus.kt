/*
 * Gson model of one user's status keyed by userId; every other field is nullable, so callers must
 * handle keys the response leaves out.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class ChildStatus(

    @SerializedName("user_id") val userId: String,
    @SerializedName("is_connected") val connected: Boolean?,
    @SerializedName("active") val active: Boolean?,
    @SerializedName("last_seen") val lastSeen: String?,
    @SerializedName("primary_device_id") val primaryDeviceId: String?,
    @SerializedName("some_device_is_out_of_sync") val hasDeviceOutOfSync: Boolean?

)
