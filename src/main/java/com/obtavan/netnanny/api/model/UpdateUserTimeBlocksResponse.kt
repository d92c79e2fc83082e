/*
 * Reply to a time-block update: the returned blocks plus the action and error strings that
 * BaseResponse declares.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class UpdateUserTimeBlocksResponse(
    @SerializedName("time_blocks")
    val timeBlocks: List<UserTimeBlock>,
    @SerializedName("action")
    override val action: String?,
    @SerializedName("error")
    override val error: String?
) : BaseResponse
