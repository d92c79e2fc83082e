/*
 * Data class for a location history reply; the list read from the "location_history" key goes into
 * historyLocations.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

data class GetHistoryLocationsResponse(
    @SerializedName("action")
    override val action: String?,
    @SerializedName("location_history")
    val historyLocations: List<HistoryLocation>?,
    @SerializedName("error")
    override val error: String?
) : BaseResponse
