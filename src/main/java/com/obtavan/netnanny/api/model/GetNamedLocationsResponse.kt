/*
 * Data class for the named locations reply, which also carries alert settings; each list is
 * nullable and stays null when its key is absent.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

data class GetNamedLocationsResponse(
    @SerializedName("action") override val action: String?,
    @SerializedName("named_locations") val namedLocations: List<NamedLocation>?,
    @SerializedName("alert_settings") val alertSettings: List<AlertSettings>?,
    @SerializedName("error") override val error: String?
) : BaseResponse
