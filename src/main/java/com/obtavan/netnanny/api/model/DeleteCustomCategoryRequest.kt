/*
 * Passes /custom_category/delete to BaseRequest; property id is serialized as category_id next to
 * group_id.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class DeleteCustomCategoryRequest(

    @SerializedName("category_id") val id: Long,
    @SerializedName("group_id") val groupId: String

) : BaseRequest("/custom_category/delete")
