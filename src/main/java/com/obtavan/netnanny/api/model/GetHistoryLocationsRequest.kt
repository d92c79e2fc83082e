/*
 * Request body for "/user/location_history/get"; userId is required, while minDate, maxDate and
 * pageSize are nullable.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class GetHistoryLocationsRequest(
    @SerializedName("user_id") val userId: String,
    @SerializedName("min_date") val minDate:String?,
    @SerializedName("max_date") val maxDate:String?,
    @SerializedName("page_size") val pageSize:Int?
) : BaseRequest("/user/location_history/get")
