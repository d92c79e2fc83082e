/*
 * True only for views tagged with a time block whose new flag is set.
 */
package com.obtavan.netnanny.screens.scheduleedit

import android.view.View

internal object IsNewTimeBlock : (View) -> Boolean {
    override fun invoke(v: View) = (v.tag as? ScheduleEditContract.TimeBlock)?.new == true
}
