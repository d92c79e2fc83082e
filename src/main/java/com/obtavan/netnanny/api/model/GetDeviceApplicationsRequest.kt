/*
 * Request for the applications recorded on one device, identified by device_id.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

internal class GetDeviceApplicationsRequest(
  @SerializedName(value = "device_id")
  val deviceId: String
) : BaseRequest(action = "/device_application/get")
