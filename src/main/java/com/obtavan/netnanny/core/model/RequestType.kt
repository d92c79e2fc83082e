/*
 * Ties each request kind to its string code and three string resource IDs for feed title, button
 * label and confirmation question; UNKNOWN's IDs are 0, which no resource lookup accepts.
 */
package com.obtavan.netnanny.core.model

import ru.escapetech.zift.parent.R

enum class RequestType(val string: String, val feedTitle: Int, val feedButton: Int, val grantQuestion: Int) {
    ADDITIONAL_TIME("additional_time", R.string.requests_to_additional_time, R.string.grant_more_time, R.string.you_are_sure),
    SCHEDULE("schedule", R.string.requests_to_change_schedule, R.string.change_schedule, R.string.you_are_sure),
    UN_PAUSE("unpause", R.string.requests_to_unpause, R.string.unpause, R.string.you_are_sure),
    URL("top_level_domain", R.string.access_to_website_format, R.string.add_to_white_list, R.string.this_will_add_to_white_list_format),
    UNKNOWN("", 0, 0, 0),
}
