/*
 * Request for /user/parental_mode/add with a nested body giving user, mode, a start time string
 * and a duration in whole minutes.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class AddParentalModeRequest(
    @SerializedName("body") val body: Body
) : BaseRequest("/user/parental_mode/add") {

    class Body(
        @SerializedName("user_id") val userId: String,
        @SerializedName("mode_id") val modeId: String,
        @SerializedName("start_time") val startTime: String,
        @SerializedName("duration_in_minutes") val durationInMinutes: Int
    )
}
