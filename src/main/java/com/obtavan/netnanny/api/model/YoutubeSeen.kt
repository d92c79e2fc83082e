package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

/**
 * One YouTube video seen on a child's device; times are server date strings, runtime in seconds.
 */
class YoutubeSeen(
    @SerializedName("id") val id: Long,
    @SerializedName("user_id") val userId: String,
    @SerializedName("device_id") val deviceId: String?,
    @SerializedName("time") val time: String?,
    @SerializedName("video_data") val videoData: VideoData
) {
    /**
     * Every field is nullable, so a partly filled video record from the server still parses.
     */
    class VideoData(
        @SerializedName("instance") val instance: String?,
        @SerializedName("video_id") val videoId: String?,
        @SerializedName("runtime") val runtime: Long?,
        @SerializedName("time_point") val timePoint: Long?,
        @SerializedName("begin_time") val beginTime: String?,
        @SerializedName("title") val title: String?
    )
}
