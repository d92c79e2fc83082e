/*
 * Builds the JSON body that asks "/feed_items/get_by_group_id" for one group's feed items, with
 * Gson writing each property under its snake_case key.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class GetFeedItemsRequest(
        @SerializedName("group_id") val groupId: String,
        @SerializedName("scan_direction_forward") val scanDirectionForward: Boolean,
        @SerializedName("exclusive_start_key") val exclusiveStartKey: ExclusiveStartKey,
        @SerializedName("max") val max: Int
) : BaseRequest("/feed_items/get_by_group_id") {

    /**
     * Nested cursor written under "exclusive_start_key", pairing a creation timestamp with the
     * group id.
     */
    class ExclusiveStartKey(
            @SerializedName("create_timestamp") val createTimestamp: Long,
            @SerializedName("group_id") val groupId: String
    )
}
