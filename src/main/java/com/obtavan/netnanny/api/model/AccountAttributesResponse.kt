/*
 * Data-class response carrying a group id and its attributes list, plus the action and error
 * fields of BaseResponse.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

data class AccountAttributesResponse(
    @SerializedName("action") override val action: String?,
    @SerializedName("group_id") val groupId: String,
    @SerializedName("attributes") val attributes: List<Attribute>,
    @SerializedName("error") override val error: String?
) : BaseResponse
