/*
 * Animator update callback for a stretch whose top edge moves: the up indicator and stretchView's
 * top follow the animated value, while the down indicator and the bottom stay at
 * stretchStartPos.second.
 */
package com.obtavan.netnanny.screens.scheduleedit

import android.animation.ValueAnimator
import android.view.View
import android.widget.FrameLayout
import ru.escapetech.zift.parent.R

private class ScrollViewUpdateStretchDown(
    private val controller: ScheduleEditFragment.TimeBlocksTouchController,
) : (ValueAnimator) -> Unit {

    override fun invoke(it: ValueAnimator) {
        // Subtracts the schedule frame's top padding for the indicator, while stretchView's top
        // below uses the raw value.
        controller.fragment.view!!.findViewById<View>(R.id.stretchUp).y =
            (it.animatedValue as Float) - controller.fragment.view!!.findViewById<FrameLayout>(
                R.id.schedule
            ).paddingTop
        // Centers the down indicator on the fixed bottom by subtracting half its height.
        controller.fragment.view!!.findViewById<View>(R.id.stretchDown).y =
            controller.stretchStartPos.second.toFloat() - controller.fragment.view!!
                .findViewById<View>(R.id.stretchDown).height / 2
        controller.fragment.stretchView!!.top = (it.animatedValue as Float).toInt()
        // Rewritten every frame so the bottom stays at stretchStartPos.second.
        controller.fragment.stretchView!!.bottom = controller.stretchStartPos.second.toFloat().toInt()
    }
}
