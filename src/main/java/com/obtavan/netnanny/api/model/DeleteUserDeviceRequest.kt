/*
 * Passes /device/delete to BaseRequest with only the device id string.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class DeleteUserDeviceRequest(

    @SerializedName("device_id") val deviceId: String

) : BaseRequest("/device/delete")
