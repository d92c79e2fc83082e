/*
 * Server time reply; the "time" key holds a list of ServerTime objects, and each one wraps its own
 * nullable "time" string.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class GetServerTimeResponse(
        @SerializedName("action") override val action: String?,
        @SerializedName("time") val times: List<GetServerTimeResponse.ServerTime>?,
        @SerializedName("error") override val error: String?
) : BaseResponse {

    class ServerTime(
            @SerializedName("time") val time: String?
    )
}
