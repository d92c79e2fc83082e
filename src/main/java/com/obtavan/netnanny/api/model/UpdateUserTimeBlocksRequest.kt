/*
 * Sends one user's time blocks, keyed by user id, under the "/schedule/update" action passed to
 * BaseRequest.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class UpdateUserTimeBlocksRequest(
    @SerializedName("user_id")
    val userId: String,
    @SerializedName("time_blocks")
    val timeBlocks: List<UserTimeBlock>
) : BaseRequest(
    action = "/schedule/update"
)
