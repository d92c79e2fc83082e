/*
 * Request assigning a list of Attribute entries to the group named by groupId.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class SetAccountAttributesRequest(
    @SerializedName("group_id")
    val groupId: String,

    @SerializedName("attributes")
    val attributes: List<Attribute>
) : BaseRequest("/account/attribute/set")
