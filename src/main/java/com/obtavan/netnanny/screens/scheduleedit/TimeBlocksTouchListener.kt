/*
 * Routes time-block touches to the controller's gesture detector, falling back to its scroll
 * handler; while disabled, neither is called and touches go unconsumed.
 */
package com.obtavan.netnanny.screens.scheduleedit

import android.view.MotionEvent
import android.view.View

internal class TimeBlocksTouchListener(
        private val controller: ScheduleEditFragment.TimeBlocksTouchController
) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean =
        controller.enabled && (controller.gestureDetector.onTouchEvent(event) ||
                controller.scrollViewTouchEventHandler(event))
}
