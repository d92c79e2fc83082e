/*
 * Models one feed entry as Gson decodes it, where each @SerializedName gives the snake_case JSON
 * key that the property is read from and written to. FeedItem holds top-level identifiers and
 * timestamps and nests a Details object, and Details nests a list of Application objects, so a
 * whole entry decodes in one pass. Every property is nullable, so a key that is absent from the
 * JSON leaves that property null, and callers must check each field before using it.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

/**
 * createTimestamp is a Long but expireEpochInSeconds is an Int, so Gson rejects an expiry number
 * outside Int range. itemType stays a free string with no enum mapping here.
 */
data class FeedItem(
    @SerializedName("create_timestamp")
    val createTimestamp: Long?,

    @SerializedName("details")
    val details: Details?,

    @SerializedName("device_id")
    val deviceId: String?,

    @SerializedName("expire_epoch_in_seconds")
    val expireEpochInSeconds: Int?,

    @SerializedName("group_id")
    val groupId: String?,

    @SerializedName("item_type")
    val itemType: String?,

    @SerializedName("user_id")
    val userId: String?
) {
    /**
     * One flat class holds all payload fields. Which of them are filled depends on the incoming
     * JSON, and the rest stay null. Each Kotlin name follows its key, except click_thru_url, which
     * is read into adviceUrl. Times such as beginTime and endTime are kept as raw strings and are
     * not parsed here.
     */
    data class Details(
        @SerializedName("action")
        val action: String?,

        @SerializedName("applications")
        val applications: List<Application>?,

        @SerializedName("begin_time")
        val beginTime: String?,

        @SerializedName("category_ids")
        val categoryIds: List<String>?,

        @SerializedName("current_mode_id")
        val currentModeId: String?,

        @SerializedName("datetime")
        val datetime: String?,

        @SerializedName("end_time")
        val endTime: String?,

        @SerializedName("engine")
        val engine: String?,

        @SerializedName("explanation_text")
        val explanationText: String?,

        @SerializedName("icon_url")
        val iconUrl: String?,

        @SerializedName("installed")
        val installed: String?,

        @SerializedName("label")
        val label: String?,

        @SerializedName("named_location_id")
        val namedLocationId: String?,

        @SerializedName("next_transition_time")
        val nextTransitionTime: String?,

        @SerializedName("package_or_bundle_id")
        val packageOrBundleId: String?,

        @SerializedName("param")
        val param: String?,

        @SerializedName("reason")
        val reason: String?,

        @SerializedName("registration_step")
        val registrationStep: String?,

        @SerializedName("request_id")
        val requestId: String?,

        @SerializedName("search_terms")
        val searchTerms: List<String>?,

        @SerializedName("type")
        val type: String?,

        @SerializedName("url")
        val url: String?,

        @SerializedName("title")
        val title: String?,

        @SerializedName("link_text")
        val linkText: String?,

        @SerializedName("click_thru_url")
        val adviceUrl: String?
    )

    /**
     * One entry of Details.applications, following the same nullable, one-key-per-property rule as
     * the enclosing classes. An absent applications array leaves the list null rather than empty.
     */
    data class Application(
        @SerializedName("icon_url")
        val iconUrl: String?,

        @SerializedName("id")
        val id: Int?,

        @SerializedName("is_group")
        val isGroup: Boolean?,

        @SerializedName("label")
        val label: String?,

        @SerializedName("package_or_bundle_id")
        val packageOrBundleId: String?,

        @SerializedName("platform")
        val platform: String?,

        @SerializedName("store_url")
        val storeUrl: String?
    )
}
