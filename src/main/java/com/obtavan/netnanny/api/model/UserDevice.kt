/*
 * One device as reported for a user, with every field nullable: its mode and user ids, connection
 * state, timezone data, name, platform and primary-user links.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

/**
 * The JSON key "created_ts" is read into created, and times such as last_seen stay as raw,
 * unparsed strings.
 */
class UserDevice(
    @SerializedName("current_mode_id")
    val currentModeId: String?,
    @SerializedName("current_user_id")
    val currentUserId: String?,
    @SerializedName("id")
    val id: String?,
    @SerializedName("is_connected")
    val isConnected: Boolean?,
    @SerializedName("last_known_offset")
    val lastKnownOffset: Int?,
    @SerializedName("last_known_timezone")
    val lastKnownTimezone: String?,
    @SerializedName("last_seen")
    val lastSeen: String?,
    @SerializedName("name")
    val name: String?,
    @SerializedName("platform")
    val platform: String?,
    @SerializedName("primary_for_user_id")
    val primaryForUserId: String?,
    @SerializedName("primary_user_id")
    val primaryUserId: String?,
    @SerializedName("reason")
    val reason: String?,
    @SerializedName("created_ts")
    val created: String?
)
