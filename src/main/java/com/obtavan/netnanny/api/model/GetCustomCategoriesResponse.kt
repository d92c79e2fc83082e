/*
 * Reply carrying a group's custom categories. The JSON key categories is the same as in the plain
 * categories reply, but here it holds CustomCategory items.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class GetCustomCategoriesResponse(
  @SerializedName(value = "action")
  override val action: String?,
  @SerializedName(value = "categories")
  val categories: List<CustomCategory>?,
  @SerializedName(value = "error")
  override val error: String?
) : BaseResponse
