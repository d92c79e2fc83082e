/*
 * Rule in force for a user: a mode id, a reason, and a start time with a duration in minutes, all
 * nullable.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class UserCurrentRule(
    @SerializedName("duration_in_minutes")
    val durationInMinutes: Int?,
    @SerializedName("mode_id")
    val modeId: String?,
    @SerializedName("reason")
    val reason: String?,
    @SerializedName("start_time")
    val startTime: String?
)
