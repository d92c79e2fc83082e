/*
 * Reply to the upload URL request. The URL arrives as a list under the key avatars, and each entry
 * holds a nullable upload_url.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class GetAvatarUploadUrlResponse(
  @SerializedName(value = "action")
  override val action: String?,
  @SerializedName(value = "avatars")
  val avatars: List<Avatar>?,
  @SerializedName(value = "error")
  override val error: String?
) : BaseResponse {
  class Avatar(
    @SerializedName(value = "upload_url")
    val avatarUploadUrl: String?
  )
}
