/*
 * Request for creating a custom category; the inherited action field carries the path
 * /custom_category/add.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class AddCustomCategoryRequest(
    @SerializedName("group_id") val groupId: String,
    @SerializedName("description") val description: String,
    @SerializedName("keywords") val keywords: List<Any>,
    @SerializedName("urls") val urls: List<String>
) : BaseRequest("/custom_category/add")
