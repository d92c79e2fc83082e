/*
 * Request marking one device as a user's primary device, with both ids nested under a body key.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class UpdateUserPrimaryDeviceRequest(
    @SerializedName("body")
    val body: Body
) : BaseRequest("/user_device/set_primary") {
    class Body(
        @SerializedName("user_id")
        val userId: String,

        @SerializedName("device_id")
        val deviceId: String
    )
}
