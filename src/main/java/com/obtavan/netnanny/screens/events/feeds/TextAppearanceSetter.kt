/*
 * Applies a text appearance style resource to a TextView, choosing the call by platform version.
 */
package com.obtavan.netnanny.screens.events.feeds

import android.os.Build
import android.widget.TextView

internal class TextAppearanceSetter(private val adapter: FeedsFragment.FeedsAdapter) :
    (TextView, Int) -> Unit {

    override fun invoke(tv: TextView, res: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tv.setTextAppearance(res)
        } else {
            // Below API 23 the older overload needs a Context, which is taken from the adapter's
            // fragment.
            @Suppress("DEPRECATION")
            tv.setTextAppearance(adapter.fragment.context, res)
        }
    }
}
