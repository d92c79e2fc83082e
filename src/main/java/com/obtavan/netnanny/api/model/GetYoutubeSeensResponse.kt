/*
 * Data class for the YouTube reply; the "youtube_data" array maps to youtubeEvents as a nullable
 * list of YoutubeSeen.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

data class GetYoutubeSeensResponse(
        @SerializedName("action") override val action: String?,
        @SerializedName("youtube_data") val youtubeEvents: List<YoutubeSeen>?,
        @SerializedName("error") override val error: String?
) : BaseResponse
