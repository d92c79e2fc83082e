/*
 * Reply carrying the list of categories, with action and error taken from the shared response
 * contract.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class GetCategoriesResponse(
  @SerializedName("action")
  override val action: String?,
  @SerializedName("categories")
  val categories: List<Category>?,
  @SerializedName("error")
  override val error: String?
) : BaseResponse
