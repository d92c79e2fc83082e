/*
 * Batch of YouTube title updates, sent under the "/youtube/update" action.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class UpdateYoutubeTitlesRequest(
    @SerializedName("events")
    val events: List<Event>
) : BaseRequest(
    action = "/youtube/update"
) {

    /**
     * In JSON, each event's title sits at events[i].video_data.title next to that event's numeric
     * id.
     */
    class Event(
        @SerializedName("id")
        val id: Long,
        @SerializedName("video_data")
        val videoData: VideoData
    ) {

        class VideoData(
            @SerializedName("title")
            val title: String
        )
    }
}
