package com.obtavan.netnanny.core.model

import ru.escapetech.zift.parent.R

/**
 * App rating badges: string is the key in PackageInfo.ratingBadges and the shown title, color an ARGB colour.
 */
enum class Badge(val string: String, val resId: Int, val color: Int) {
    /**
     * toInt() is needed because these ARGB literals exceed Int.MAX_VALUE as Longs. The bits are
     * kept unchanged.
     */
    AGE_4("4+", R.drawable.ic_exclamation, 0xFF3DBE6C.toInt()),
    AGE_10("10+", R.drawable.ic_exclamation, 0xFFF9C623.toInt()),
    AGE_13("13+", R.drawable.ic_exclamation, 0xFFF5A623.toInt()),
    AGE_17("17+", R.drawable.ic_exclamation, 0xFFF35D5D.toInt()),
    CHAT("Chat", R.drawable.ic_alert_primary, 0xFF8067B7.toInt()),
    IN_APP_PURCHASES("In-app purchases", R.drawable.ic_alert_primary, 0xFF8067B7.toInt())
}
