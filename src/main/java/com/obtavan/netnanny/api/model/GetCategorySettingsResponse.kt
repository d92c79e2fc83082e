/*
 * Reply holding a mode's category settings, read from the JSON key category_settings. Every field
 * is nullable.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class GetCategorySettingsResponse(
  @SerializedName(value = "action")
  override val action: String?,
  @SerializedName(value = "category_settings")
  val categorySettings: List<CategorySetting>?,
  @SerializedName(value = "error")
  override val error: String?
) : BaseResponse
