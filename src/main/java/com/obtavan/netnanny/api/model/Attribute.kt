package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

/**
 * One named account attribute, e.g. a "FiredEvent" tag with the value "true".
 */
data class Attribute(
    @SerializedName("name") val name: String,
    @SerializedName("value") val value: String
)
