/*
 * Animator update callback that moves a view's bottom edge to follow the animated float value.
 */
package com.obtavan.netnanny.screens.scheduleedit

import android.animation.ValueAnimator
import android.view.View

private class ScrollViewBottomUpdate(
    private val view: View,
    private val controller: ScheduleEditFragment.TimeBlocksTouchController,
    newPos: Pair<Number, Number>,
    duration: Float,
) : (ValueAnimator) -> Unit {

    override fun invoke(it: ValueAnimator) {
        val v = it.animatedValue as Float
        // Capped at stretchNeighborStartPos.second, so an animated 500f with a stored second of
        // 420 leaves the bottom at 420.
        view.bottom = minOf(v, controller.stretchNeighborStartPos.second.toFloat()).toInt()
    }

}
