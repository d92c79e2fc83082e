/*
 * Request body asking "/child_status/get_all" for the statuses within one group.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class GetStatusInGroupRequest(
        @SerializedName("group_id") val groupId: String
) : BaseRequest("/child_status/get_all")
