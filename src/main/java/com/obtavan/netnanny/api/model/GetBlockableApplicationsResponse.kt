/*
 * Reply listing blockable applications under the JSON key apps. As a data class, it gets value
 * equality and copy.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

data class GetBlockableApplicationsResponse(
  @SerializedName(value = "action")
  override val action: String?,
  @SerializedName(value = "apps")
  val applications: List<BlockableApplication>?,
  @SerializedName(value = "error")
  override val error: String?
) : BaseResponse
