/*
 * One mode available to a user, with a default flag and an optional parent mode id that links
 * modes.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class UserMode(
    @SerializedName("id")
    val id: String?,
    @SerializedName("is_default")
    val isDefault: Boolean?,
    @SerializedName("name")
    val name: String?,
    @SerializedName("parent_mode_id")
    val parentModeId: String?
)
