/*
 * Handles each frame of a stretch animation. It applies updateAction first and then records the
 * stretch view's top and bottom as the controller's lastStretchPos, so the record is taken after
 * that frame's update.
 */
package com.obtavan.netnanny.screens.scheduleedit

import android.animation.ObjectAnimator
import android.animation.ValueAnimator

internal class StretchUpdateListener(
        private val objectAnimator: ObjectAnimator,
        private val controller: ScheduleEditFragment.TimeBlocksTouchController,
        private val duration: Long,
        private val afterEndAction: (() -> Unit)?,
        private val updateAction: (ValueAnimator) -> Unit
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        updateAction(animator)
        controller.fragment.stretchView?.let { controller.lastStretchPos = it.top to it.bottom }
    }
}
