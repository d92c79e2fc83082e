/*
 * A view predicate that is true only when the view's background is an interval drawable.
 */
package com.obtavan.netnanny.screens.scheduleedit

import android.view.View

internal object HasIntervalBackground : (View) -> Boolean {
    override fun invoke(v: View) = v.background is ScheduleIntervalDrawableFactory.IntervalDrawable
}
