/*
 * Animator update callback for a stretch whose bottom edge moves: the down indicator and
 * stretchView's bottom follow the animated value, while the up indicator and the top stay at
 * stretchStartPos.first.
 */
package com.obtavan.netnanny.screens.scheduleedit

import android.animation.ValueAnimator
import android.view.View
import android.widget.FrameLayout
import ru.escapetech.zift.parent.R

private class ScrollViewUpdateStretchUp(
    private val controller: ScheduleEditFragment.TimeBlocksTouchController,
) : (ValueAnimator) -> Unit {

    override fun invoke(it: ValueAnimator) {
        // Centers the up indicator on the fixed top by subtracting half its height.
        controller.fragment.view!!.findViewById<View>(R.id.stretchUp).y =
            controller.stretchStartPos.first.toFloat() - controller.fragment.view!!
                .findViewById<View>(R.id.stretchUp).height / 2
        // Subtracts the schedule frame's top padding for the indicator, while stretchView's bottom
        // below uses the raw value.
        controller.fragment.view!!.findViewById<View>(R.id.stretchDown).y =
            (it.animatedValue as Float) - controller.fragment.view!!.findViewById<FrameLayout>(
                R.id.schedule
            ).paddingTop
        controller.fragment.stretchView!!.top = controller.stretchStartPos.first.toFloat().toInt()
        controller.fragment.stretchView!!.bottom = (it.animatedValue as Float).toInt()
    }
}
