/*
 * Gson model of a category with its id, description and an optional visible string.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class Category(

    @SerializedName("id") val id: Long,
    @SerializedName("description") val description: String,
    @SerializedName("visible") val visible: String?

)
