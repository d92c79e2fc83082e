/*
 * Request for one user's device events. It carries a nullable date window in body and a nullable
 * list of event names.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

internal class GetEventsRequest(
  @SerializedName(value = "user_id")
  val userId: String,
  @SerializedName(value = "body")
  val body: Body?,
  @SerializedName(value = "event_names")
  val eventNames: List<String>?
) : BaseRequest(action = "/device_event/get_by_user_id") {
  /**
   * Either bound may be null, and so may the whole body.
   */
  class Body(
    @SerializedName(value = "min_date")
    val minDate: String?,
    @SerializedName(value = "max_date")
    val maxDate: String?
  )
}
