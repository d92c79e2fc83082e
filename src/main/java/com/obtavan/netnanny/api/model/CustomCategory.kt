/*
 * Data class for a group's custom category; keywords are typed Any, so callers must check each
 * element's type before use.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

data class CustomCategory(

    @SerializedName("id") val id: Long,
    @SerializedName("group_id") val groupId: String,
    @SerializedName("description") val description: String,
    @SerializedName("keywords") val keywords: List<Any>?,
    @SerializedName("urls") val urls: List<String>?

)
