/*
 * Request for the category settings that belong to one mode identifier.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

internal class GetCategorySettingsRequest(
  @SerializedName(value = "mode_id")
  val modeId: String
) : BaseRequest(action = "/category_setting/get_by_mode_id")
