/*
 * Deserialized form of one user in which only id and groupId are declared non-null, so every
 * nested section, such as devices, modes, settings, location and time blocks, needs a null check.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

/**
 * name, sex, avatar_id and age are read both at the top level here and inside baseInfo; the JSON
 * key "sex" goes into the property gender.
 */
class User(
    @SerializedName("id")
    val id: String,
    @SerializedName("group_id")
    val groupId: String,
    @SerializedName("base_info")
    val baseInfo: UserBaseInfo?,
    @SerializedName("current_rule")
    val currentRule: UserCurrentRule?,
    @SerializedName("devices")
    val devices: List<UserDevice>?,
    @SerializedName("status")
    val status: UserStatus?,
    @SerializedName("modes")
    val modes: List<UserMode>?,
    @SerializedName("settings")
    val settings: UserSettings?,
    @SerializedName("latest_accumulated_screentime")
    val latestAccumulatedScreenTime: UserLatestAccumulatedScreenTime?,
    @SerializedName("latest_location")
    val latestLocation: HistoryLocation?,
    @SerializedName("parental_mode")
    val parentalMode: UserParentalMode?,
    @SerializedName("time_blocks")
    val timeBlocks: List<UserTimeBlock>?,
    @SerializedName("name")
    val name: String?,
    @SerializedName("sex")
    val gender: String?,
    @SerializedName("avatar_id")
    val avatarId: String?,
    @SerializedName("age")
    val age: Int?,
    @SerializedName("primary_device_id")
    val primaryDeviceId: String?
)
