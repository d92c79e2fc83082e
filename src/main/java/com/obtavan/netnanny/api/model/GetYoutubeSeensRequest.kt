/*
 * Request for "/user/youtube/get" carrying a user id and an optional nested date range.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class GetYoutubeSeensRequest(
        @SerializedName("user_id") val userId : String,
        @SerializedName("body") val body : Body?
):BaseRequest("/user/youtube/get") {
    /**
     * Written under "body"; either date bound may be null.
     */
    class Body(
        @SerializedName("min_date") val minDate: String?,
        @SerializedName("max_date") val maxDate: String?
        )
}
