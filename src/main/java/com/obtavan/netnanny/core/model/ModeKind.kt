/*
 * Describes each device mode with a display name in string, label and rule string resources, an
 * isApplicable flag and a color resource. Only NO_INTERNET and PAUSE_DEVICE set isApplicable to
 * true and have their own colors; the other three share athens_gray.
 */
package com.obtavan.netnanny.core.model

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import ru.escapetech.zift.parent.R

enum class ModeKind(
    val string: String,
    @StringRes val defaultResId: Int,
    @StringRes val ruleResId: Int,
    val isApplicable: Boolean,
    @ColorRes val colorRes: Int
) {
    STANDARD(
        "Standard",
        R.string.mode_kind_standard,
        R.string.internet_with_profile_settings,
        false,
        R.color.athens_gray
    ),
    /**
     * The same string resource serves as both the default label and the rule text.
     */
    NO_INTERNET(
        "No Internet",
        R.string.mode_kind_no_internet,
        R.string.mode_kind_no_internet,
        true,
        R.color.wisteria
    ),
    PAUSE_DEVICE(
        "Pause Device",
        R.string.mode_kind_pause_device,
        R.string.device_paused,
        true,
        R.color.buckthorn
    ),
    NO_RESTRICTIONS(
        "No Restrictions",
        R.string.no_restrictions,
        R.string.no_restrictions,
        false,
        R.color.athens_gray
    ),
    /**
     * UNKNOWN has an empty string, so it does not share a name with any other constant.
     */
    UNKNOWN(
        "",
        R.string.mode_kind_unknown,
        R.string.mode_kind_unknown,
        false,
        R.color.athens_gray
    );
}
