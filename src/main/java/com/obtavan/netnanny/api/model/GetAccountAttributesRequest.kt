/*
 * Serializes a group_id and an attribute_names list, and passes BaseRequest the attribute-get
 * path.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class GetAccountAttributesRequest(
    @SerializedName("group_id")
    val groupId: String,

    @SerializedName("attribute_names")
    val attributeNames: List<String>
): BaseRequest("/account/attribute/get")
