/*
 * Gson-mapped request for one user's accumulated screen time, sent with a nested date range.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

internal class GetAccumulatedScreenTimeRequest(
  @SerializedName(value = "user_id")
  val userId: String,
  @SerializedName(value = "body")
  val body: Body
) : BaseRequest(action = "/user/accumulated_screentime/get") {
  /**
   * Date bounds are plain strings; either one may be null.
   */
  class Body(
    @SerializedName(value = "min_date")
    val minDate: String?,
    @SerializedName(value = "max_date")
    val maxDate: String?
  )
}
