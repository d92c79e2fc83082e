/*
 * Serializes a single group_id and passes BaseRequest the request-access lookup path.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class GetAccessRequestsInGroupRequest (
    @SerializedName("group_id")
    val groupId: String
) : BaseRequest("/request_access/get_by_group_id")
