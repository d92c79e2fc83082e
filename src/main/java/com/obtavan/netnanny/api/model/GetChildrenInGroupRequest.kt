/*
 * Request for the child users in one group, keyed by group_id.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

internal class GetChildrenInGroupRequest(
  @SerializedName("group_id")
  val groupId: String
) : BaseRequest("/user/get/children")
