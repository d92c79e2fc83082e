/*
 * Country entry whose mutable searchName still takes part in data-class equals and hashCode.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

data class Country(

    @SerializedName("code") val code: String?,
    @SerializedName("dial_code") val dialCode: String?,
    @SerializedName("name") val name: String?,

    var searchName: String?

)
