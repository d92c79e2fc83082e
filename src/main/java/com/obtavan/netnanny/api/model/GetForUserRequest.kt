/*
 * Request body sent to "/children/get" with user ids, include entries and a time zone offset in
 * minutes; the offset is a non-null Int, so it is always written.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class GetForUserRequest(
        @SerializedName("user_ids") val ids: List<String>?,
        @SerializedName("include") val include: List<String>?,
        @SerializedName("time_zone_offset_in_minutes") val timeZoneOffset : Int
) : BaseRequest("/children/get")
