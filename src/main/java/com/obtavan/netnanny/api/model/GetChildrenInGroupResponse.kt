/*
 * Reply listing the group's children as DeprecatedUser records under the JSON key users. All
 * fields are nullable.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class GetChildrenInGroupResponse(
  @SerializedName("action")
  override val action: String?,
  @SerializedName("users")
  val users: List<DeprecatedUser>?,
  @SerializedName("error")
  override val error: String?
) : BaseResponse
