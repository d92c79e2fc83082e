/*
 * Matches views tagged with a TimeBlock whose layout span contains the given scroll-adjusted Y,
 * after undoing any translation.
 */
package com.obtavan.netnanny.screens.scheduleedit

import android.view.View

private class ViewContainsYFilter(private val yWithScrollY: Float) : (View) -> Boolean {
    override fun invoke(view: View): Boolean {
        val blockInView = view.tag as? ScheduleEditContract.TimeBlock
        // Translation of the view relative to its layout position
        val shift = view.y - view.top
        // With y 250, top 100, y at 150 (shift 50) and bottom 300, the test is whether 200 lies in
        // 100..300, which it does.
        return if (blockInView != null && yWithScrollY - shift in view.top.toFloat()..view.bottom.toFloat()) {
            true
        } else {
            false
        }
    }
}
