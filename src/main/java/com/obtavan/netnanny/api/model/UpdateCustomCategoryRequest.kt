/*
 * Request updating a group's custom category; id is written as category_id.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

/**
 * keywords is List<Any>, so Gson writes each element by its runtime type.
 */
class UpdateCustomCategoryRequest(
    @SerializedName("category_id")
    val id: Long,

    @SerializedName("group_id")
    val groupId: String,

    @SerializedName("description")
    val description: String,

    @SerializedName("keywords")
    val keywords: List<Any>,

    @SerializedName("urls")
    val urls: List<String>
) : BaseRequest("/custom_category/update")
