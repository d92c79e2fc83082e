/*
 * Accumulated screen time in seconds for a date that is kept as a raw string.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class UserLatestAccumulatedScreenTime(
    @SerializedName("date")
    val date: String?,
    @SerializedName("sum_in_seconds")
    val sumInSeconds: Int?
)
