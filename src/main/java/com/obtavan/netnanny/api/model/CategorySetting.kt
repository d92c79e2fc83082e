/*
 * Gson model linking a category through categoryId to an action string and log, mask and
 * customizable flags; modeId is a string, unlike the numeric ids.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class CategorySetting(

    @SerializedName("id") val id: Long,
    @SerializedName("category_id") val categoryId: Long,
    @SerializedName("action") val action: String,
    @SerializedName("log") val log: Boolean,
    @SerializedName("mask") val mask: Boolean,
    @SerializedName("is_customizable") val isCustomizable: Boolean,
    @SerializedName("mode_id") val modeId: String

)
