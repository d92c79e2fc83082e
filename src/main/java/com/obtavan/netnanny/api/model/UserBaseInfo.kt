/*
 * Basic profile of a user in which only name is non-null; the JSON key "sex" maps to gender.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class UserBaseInfo(
    @SerializedName("name")
    val name: String,
    @SerializedName("sex")
    val gender: String?,
    @SerializedName("avatar_id")
    val avatarId: String?,
    @SerializedName("age")
    val age: Int?
)
