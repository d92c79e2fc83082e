/*
 * Animator update callback that moves a view's top edge to the animated value while pinning its
 * bottom to the neighbor's recorded start bottom.
 */
package com.obtavan.netnanny.screens.scheduleedit

import android.animation.ValueAnimator
import android.view.View

private class ScrollViewTopUpdate(
    private val view: View,
    private val controller: ScheduleEditFragment.TimeBlocksTouchController,
    newPos: Pair<Number, Number>,
    duration: Float,
) : (ValueAnimator) -> Unit {

    override fun invoke(it: ValueAnimator) {
        val v = it.animatedValue as Float
        // Never above stretchNeighborStartPos.first, so animated 80f with a first of 100 gives top
        // 100.
        view.top = maxOf(v, controller.stretchNeighborStartPos.first.toFloat()).toInt()
        view.bottom = controller.stretchNeighborStartPos.second.toFloat().toInt()
    }

}
