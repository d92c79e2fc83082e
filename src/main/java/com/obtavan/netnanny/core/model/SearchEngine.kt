/*
 * Pairs each search engine with a numeric string code and an icon resource; UNKNOWN uses "-1" and
 * a placeholder drawable.
 */
package com.obtavan.netnanny.core.model

import ru.escapetech.zift.parent.R

enum class SearchEngine(val string: String, val resId: Int) {
    GOOGLE("1", R.mipmap.ic_search_google),
    BING("2", R.mipmap.ic_search_bing),
    YAHOO("3", R.mipmap.ic_search_yahoo),
    YOUTUBE("4", R.mipmap.ic_search_youtube),
    UNKNOWN("-1", R.drawable.placeholder_searches)
}
