/*
 * Animator update callback that keeps the stretchUp and stretchDown indicators aligned with the
 * controller's current view while its vertical position animates.
 */
package com.obtavan.netnanny.screens.scheduleedit

import android.animation.ValueAnimator
import android.view.View
import android.widget.FrameLayout
import ru.escapetech.zift.parent.R

private class ScrollViewStretchIndicatorsUpdate(
    private val controller: ScheduleEditFragment.TimeBlocksTouchController,
) : (ValueAnimator) -> Unit {

    override fun invoke(it: ValueAnimator) {
        // Does nothing without a current view, since the down indicator's offset needs that view's
        // height.
        if (controller.currentView != null) {
            // The up indicator takes the animated top minus the schedule frame's top padding.
            controller.fragment.view!!.findViewById<View>(R.id.stretchUp).y =
                (it.animatedValue as Float) - controller.fragment.view!!.findViewById<FrameLayout>(
                    R.id.schedule
                ).paddingTop
            // The down indicator sits one view height lower, so animated 300f, height 120 and
            // padding 20 give 400.
            controller.fragment.view!!.findViewById<View>(R.id.stretchDown).y =
                (it.animatedValue as Float) + controller.currentView!!.height - controller.fragment.view!!.findViewById<FrameLayout>(
                    R.id.schedule
                ).paddingTop
        }
    }
}
