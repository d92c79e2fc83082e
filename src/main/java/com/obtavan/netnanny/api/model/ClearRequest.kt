/*
 * Request carrying a group_id that passes /request_access/clear_by_group_id to BaseRequest.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class ClearRequest(

    @SerializedName("group_id") val groupId: String

) : BaseRequest("/request_access/clear_by_group_id")
