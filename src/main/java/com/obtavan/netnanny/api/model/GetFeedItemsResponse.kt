/*
 * Gson target for the feed items reply; feedItems and error are nullable, so a body without either
 * key leaves that field null.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class GetFeedItemsResponse(
        @SerializedName("action") override val action: String?,
        @SerializedName("feed_items") val feedItems: List<FeedItem>?,
        @SerializedName("error") override val error: String?
) : BaseResponse
