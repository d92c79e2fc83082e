/*
 * Lists the content categories used in filtering, each with a lowercase key and a string resource
 * for its display name. The key of every entry is its constant name in lowercase. Every resource
 * is the matching category_name_ string except OTHER, which uses the generic other string. Entries
 * are ordered alphabetically by key, so ordinal values follow that order.
 */
package com.obtavan.netnanny.core.model

import ru.escapetech.zift.parent.R

/**
 * description is the key form of a category, for example "web_porn" for WEB_PORN. resId is the
 * string resource id to resolve when showing the name. Inserting an entry in the middle shifts the
 * ordinals of all entries after it.
 */
enum class ContentType(val description: String, val resId: Int) {
    /**
     * The im_ entries come first, then other, then the web_ entries, which is plain alphabetical
     * order of the keys.
     */
    IM_INDIRECT_CONTACT("im_indirect_contact", R.string.category_name_im_indirect_contact),
    IM_RANGE_END("im_range_end", R.string.category_name_im_range_end),
    /**
     * OTHER is the only entry whose resource does not follow the category_name_ naming.
     */
    OTHER("other", R.string.other),
    WEB_ABORTION("web_abortion", R.string.category_name_web_abortion),
    WEB_ADULT_NOVELTY("web_adult_novelty", R.string.category_name_web_adult_novelty),
    WEB_ALCOHOL("web_alcohol", R.string.category_name_web_alcohol),
    WEB_ANIME("web_anime", R.string.category_name_web_anime),
    WEB_DATING("web_dating", R.string.category_name_web_dating),
    WEB_DEATH_GORE("web_death_gore", R.string.category_name_web_death_gore),
    WEB_DRUGS("web_drugs", R.string.category_name_web_drugs),
    WEB_EMAIL("web_email", R.string.category_name_web_email),
    WEB_EXTREMIST_GROUPS("web_extremist_groups", R.string.category_name_web_extremist_groups),
    WEB_FILE_HOSTING("web_file_hosting", R.string.category_name_web_file_hosting),
    WEB_FINANCIAL("web_financial", R.string.category_name_web_financial),
    WEB_FOOD("web_food", R.string.category_name_web_food),
    WEB_GAMBLING("web_gambling", R.string.category_name_web_gambling),
    WEB_GAMING("web_gaming", R.string.category_name_web_gaming),
    WEB_GOVERNMENT("web_government", R.string.category_name_web_government),
    WEB_KIDS("web_kids", R.string.category_name_web_kids),
    WEB_LINGERIE("web_lingerie", R.string.category_name_web_lingerie),
    WEB_MAP_NAVIGATION("web_map_navigation", R.string.category_name_web_map_navigation),
    WEB_MATURE_CONTENT("web_mature_content", R.string.category_name_web_mature_content),
    WEB_NEWS("web_news", R.string.category_name_web_news),
    WEB_NUDITY("web_nudity", R.string.category_name_web_nudity),
    WEB_PORN("web_porn", R.string.category_name_web_porn),
    WEB_PROFANITY("web_profanity", R.string.category_name_web_profanity),
    WEB_PROVOCATIVE("web_provocative", R.string.category_name_web_provocative),
    WEB_PROXY("web_proxy", R.string.category_name_web_proxy),
    /**
     * Like IM_RANGE_END, this is an ordinary constant with its own key and resource. It sits
     * between web_proxy and web_sexual_health only because of alphabetical order.
     */
    WEB_RANGE_END("web_range_end", R.string.category_name_web_range_end),
    WEB_SEXUAL_HEALTH("web_sexual_health", R.string.category_name_web_sexual_health),
    WEB_SHOPPING("web_shopping", R.string.category_name_web_shopping),
    WEB_SOCIAL_NETWORKING("web_social_networking", R.string.category_name_web_social_networking),
    WEB_SPORTS("web_sports", R.string.category_name_web_sports),
    WEB_STREAMING_AUDIO("web_streaming_audio", R.string.category_name_web_streaming_audio),
    WEB_STREAMING_VIDEO("web_streaming_video", R.string.category_name_web_streaming_video),
    WEB_STRIP_CLUBS("web_strip_clubs", R.string.category_name_web_strip_clubs),
    WEB_SUICIDE("web_suicide", R.string.category_name_web_suicide),
    WEB_TOBACCO("web_tobacco", R.string.category_name_web_tobacco),
    WEB_TRAVEL("web_travel", R.string.category_name_web_travel),
    WEB_WEAPONS("web_weapons", R.string.category_name_web_weapons),
}
