/*
 * Runs when a stretch animation ends: it stores the stretch view's final top and bottom on the
 * controller if that view exists, then runs the optional follow-up action.
 */
package com.obtavan.netnanny.screens.scheduleedit

import android.animation.ValueAnimator

internal class StretchEndAction(
        private val controller: ScheduleEditFragment.TimeBlocksTouchController,
        private val duration: Long,
        private val afterEndAction: (() -> Unit)?,
        private val updateAction: (ValueAnimator) -> Unit
) : () -> Unit {
    override fun invoke() {
        controller.fragment.stretchView?.let { controller.lastStretchPos = it.top to it.bottom }
        afterEndAction?.invoke()
    }
}
