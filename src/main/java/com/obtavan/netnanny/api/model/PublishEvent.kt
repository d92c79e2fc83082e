package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

/**
 * Gson fills these fields from JSON without running Kotlin's null checks, so event, userId and
 * name can still be null at runtime if the key is missing. Any absent key leaves its field null,
 * and an absent list is null rather than empty. age is Any?, so Gson gives a Double for a JSON
 * number (7 becomes 7.0), a String for a string, or a map or list for an object or array. user_id
 * and current_user_id are separate keys, mapped to userId and currentUserId.
 */
data class PublishEvent(
    @SerializedName("event") val event: String,
    @SerializedName("auth_id") val authId: String?,
    @SerializedName("user_id") val userId: String,
    @SerializedName("app_settings") val applicationSettings: MutableList<ApplicationSetting>?,
    @SerializedName("category_settings") val categorySettings: MutableList<CategorySetting>?,
    @SerializedName("time_blocks") val timeBlocks: MutableList<UserTimeBlock>?,
    @SerializedName("settings") val settings: UserSettings?,
    @SerializedName("url_settings") val websiteSettings: MutableList<WebsiteSetting>?,
    @SerializedName("categories") val customCategories: MutableList<CustomCategory>?,
    @SerializedName("parental_modes") val parentalModes: MutableList<ParentalMode>?,
    @SerializedName("named_locations") val namedLocations: MutableList<NamedLocation>?,
    @SerializedName("license") val license: License?,
    @SerializedName("user") val user: User?,
    @SerializedName("device") val device: UserDevice?,
    @SerializedName("device_id") val deviceId: String?,
    @SerializedName("last_seen") val lastSeen: String?,
    @SerializedName("usage_date") val usageDate: String?,
    @SerializedName("total_screen_time_in_seconds") val totalSumInSeconds: Int?,
    @SerializedName("active") val active: Boolean?,
    @SerializedName("device_event") val deviceEvent: Event?,
    @SerializedName("feed_item") val feedItem: FeedItem?,
    @SerializedName("location") val location: HistoryLocation?,
    @SerializedName("request_access") val accessRequest: MutableList<AccessRequest>?,
    @SerializedName("category_id") val categoryId: Int?,
    @SerializedName("current_user_id") val currentUserId: String?,
    @SerializedName("named_location_id") val namedLocationId: Int?,
    @SerializedName("youtube_event") val youtubeEvent: YoutubeSeen?,
    @SerializedName("name") val name: String,
    @SerializedName("sex") val gender: String?,
    @SerializedName("avatar_id") val avatarId: String?,
    @SerializedName("age") val age: Any?,
    @SerializedName("unsupported_social_media_settings") val unsupportedSocialMediaSettings: List<SocialMediaSetting>?,
    @SerializedName("protected_social_media_settings") val protectedSocialMediaSettings: List<SocialMediaSetting>?,
    @SerializedName("social_media_setting") val socialMediaSetting: SocialMediaSetting?
)
