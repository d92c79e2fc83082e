/*
 * One schedule block tied to a mode: days as a raw string, plus a start time and a duration in
 * minutes, with default and repeating flags. Lists of these are sent by the schedule update
 * request and returned in its response.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class UserTimeBlock(
    @SerializedName("days")
    val days: String?,
    @SerializedName("duration_in_minutes")
    val durationInMinutes: Int?,
    @SerializedName("id")
    val id: Int?,
    @SerializedName("is_default")
    val isDefault: Boolean?,
    @SerializedName("is_repeating")
    val isRepeating: Boolean?,
    @SerializedName("mode_id")
    val modeId: String?,
    @SerializedName("name")
    val name: String?,
    @SerializedName("start_time")
    val startTime: String?
)
