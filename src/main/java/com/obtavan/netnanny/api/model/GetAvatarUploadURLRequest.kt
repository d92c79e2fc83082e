/*
 * Request for an avatar upload URL. It sends only the user ID, inside the nested body object.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

internal class GetAvatarUploadURLRequest(
  @SerializedName(value = "body")
  val body: Body
) : BaseRequest(action = "/avatar/upload_url") {
  class Body(
    @SerializedName(value = "user_id")
    val userId: String
  )
}
