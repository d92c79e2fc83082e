/*
 * Request for every custom category that belongs to the group given by group_id.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

internal class GetCustomCategoriesRequest(
  @SerializedName("group_id")
  val groupId: String
) : BaseRequest(action = "/custom_category/get/all")
