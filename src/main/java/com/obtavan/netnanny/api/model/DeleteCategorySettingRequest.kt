/*
 * Passes /category_setting/delete to BaseRequest; property id is serialized as category_setting_id
 * next to mode_id.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class DeleteCategorySettingRequest(

    @SerializedName("category_setting_id") val id: Long,
    @SerializedName("mode_id") val modeId: String

) : BaseRequest("/category_setting/delete")
