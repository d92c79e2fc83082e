/*
 * Request for an avatar's download URL. Both the user and avatar IDs travel inside the nested body
 * object, not at the top level.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

internal class GetAvatarDownloadUrlRequest(
  @SerializedName(value = "body")
  val body: Body
) : BaseRequest(action = "/avatar/download_url") {
  class Body(
    @SerializedName(value = "user_id")
    val userId: String,
    @SerializedName(value = "avatar_id")
    val avatarId: String
  )
}
