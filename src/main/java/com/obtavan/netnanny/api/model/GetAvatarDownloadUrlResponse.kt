/*
 * Reply to the avatar download request. The URL sits one level down in data, so callers must
 * null-check both data and avatarDownloadUrl.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class GetAvatarDownloadUrlResponse(
  @SerializedName(value = "action")
  override val action: String?,
  @SerializedName(value = "data")
  val data: Data?,
  @SerializedName(value = "error")
  override val error: String?
) : BaseResponse {
  class Data(
    @SerializedName(value = "avatar_download_url")
    val avatarDownloadUrl: String?
  )
}
