/*
 * Request carrying a list of AlertSettings for one named location in a group, serialized under the
 * alert_settings key.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class SetAlertSettingsRequest(
    @SerializedName("group_id")
    val groupId: String,

    @SerializedName("named_location_id")
    val namedLocationId: String,

    @SerializedName("alert_settings")
    val settings: List<AlertSettings>
) : BaseRequest("/named_location/alert_setting")
