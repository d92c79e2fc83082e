/*
 * Reply listing the user's device events under device_events. As a data class, two replies compare
 * equal field by field.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

data class GetEventsResponse(
  @SerializedName(value = "action")
  override val action: String?,
  @SerializedName(value = "device_events")
  val deviceEvents: List<Event>?,
  @SerializedName(value = "error")
  override val error: String?
) : BaseResponse
