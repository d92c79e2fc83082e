/*
 * Gson target for the group status reply; the "child_status" array is read into statuses as a
 * nullable list of ChildStatus.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class GetStatusInGroupResponse(
        @SerializedName("action") override val action: String?,
        @SerializedName("child_status") val statuses: List<ChildStatus>?,
        @SerializedName("error") override val error: String?
) : BaseResponse
