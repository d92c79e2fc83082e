/*
 * Wrapper for a JSON "data" array of app entries, each with per-platform identifiers, a name, a
 * category and review details.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

data class PackageInfo(
    @SerializedName("data")
    val data: List<Data>
) {
    /**
     * Android and ios are both nullable, so an entry can name only one platform. RatingBadges is
     * read from a differently named JSON key.
     */
    data class Data(
        @SerializedName("android")
        val android: String?,
        @SerializedName("ios")
        val ios: String?,
        @SerializedName("name")
        val name: String,
        @SerializedName("description")
        val description: String?,
        @SerializedName("logo")
        val logo: String?,
        @SerializedName("category")
        val category: String,
        @SerializedName("reviewed")
        val reviewed: Boolean,
        @SerializedName("reviewUrl")
        val reviewUrl: String?,
        @SerializedName("reviewUrlText")
        val reviewUrlText: String?,
        @SerializedName("ziftRatingBadges")
        val ratingBadges: List<String>?
    )
}
