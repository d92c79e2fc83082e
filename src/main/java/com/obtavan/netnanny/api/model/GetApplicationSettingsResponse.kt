/*
 * Reply carrying a mode's application settings. The JSON key app_settings maps to
 * applicationSettings, and every field is nullable.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class GetApplicationSettingsResponse(
  @SerializedName(value = "action")
  override val action: String?,
  @SerializedName(value = "app_settings")
  val applicationSettings: List<ApplicationSetting>?,
  @SerializedName(value = "error")
  override val error: String?
) : BaseResponse
