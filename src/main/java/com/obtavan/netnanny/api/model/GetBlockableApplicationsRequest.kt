/*
 * Request for the apps that can be blocked for one user on a given platform string.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

internal class GetBlockableApplicationsRequest(
  @SerializedName(value = "user_id")
  val userId: String,
  @SerializedName(value = "platform")
  val platform: String
) : BaseRequest(action = "/application/get/blockable_apps")
