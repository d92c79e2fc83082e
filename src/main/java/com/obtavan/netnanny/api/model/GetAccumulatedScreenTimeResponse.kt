/*
 * Gson target for the accumulated screen time reply. Every field is nullable, so an absent JSON
 * key leaves that field null.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class GetAccumulatedScreenTimeResponse(
  @SerializedName(value = "action")
  override val action: String?,
  @SerializedName(value = "accumulated_screen_time")
  val accumulatedScreenTime: List<AccumulatedScreenTime>?,
  @SerializedName(value = "error")
  override val error: String?
) : BaseResponse
