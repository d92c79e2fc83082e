/*
 * Reply listing a device's applications. The singular JSON key device_application maps to the
 * plural list deviceApplications.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

data class GetDeviceApplicationsResponse(
  @SerializedName(value = "action")
  override val action: String?,
  @SerializedName(value = "device_application")
  val deviceApplications: List<DeviceApplication>?,
  @SerializedName(value = "error")
  override val error: String?
) : BaseResponse
