/*
 * Request for the application settings tied to one mode identifier.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

internal class GetApplicationSettingsRequest(
  @SerializedName(value = "mode_id")
  val modeId: String
) : BaseRequest(action = "/app_setting/get_by_mode_id")
