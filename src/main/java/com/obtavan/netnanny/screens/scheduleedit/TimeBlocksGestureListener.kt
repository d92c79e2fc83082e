/*
 * Turns gestures on the time blocks into controller actions: a confirmed single tap becomes a
 * click, while a double tap or a long press starts dragging.
 */
package com.obtavan.netnanny.screens.scheduleedit

import android.view.GestureDetector
import android.view.MotionEvent

class TimeBlocksGestureListener(
    private val controller: ScheduleEditFragment.TimeBlocksTouchController,
) : GestureDetector.SimpleOnGestureListener() {

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        // During a drag or stretch the tap is not passed on and is reported as unhandled.
        return if (!controller.dragging && !controller.stretching) {
            controller.click(e.x, e.y)
        } else {
            false
        }
    }

    /**
     * The controller's result is returned as the handled flag.
     */
    override fun onDoubleTap(e: MotionEvent): Boolean = controller.startDragging()

    override fun onLongPress(e: MotionEvent) {
        controller.startDragging()
    }
}
