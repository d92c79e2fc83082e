/*
 * Per-user entry and exit alert flags; namedLocationId defaults to null, which Gson omits by
 * default.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class AlertSettings(
    @SerializedName("user_id") val userId: String,
    @SerializedName("alert_entry") val entry: Boolean?,
    @SerializedName("alert_exit") val exit: Boolean?,
    @SerializedName("named_location_id") val namedLocationId: Long? = null
)
