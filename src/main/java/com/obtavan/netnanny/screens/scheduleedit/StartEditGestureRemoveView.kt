/*
 * Callback that detaches the captured view from the fragment's schedule frame when invoked.
 */
package com.obtavan.netnanny.screens.scheduleedit

import android.view.View
import android.widget.FrameLayout
import ru.escapetech.zift.parent.R

private class StartEditGestureRemoveView(
    private val view: View,
    private val controller: ScheduleEditFragment.TimeBlocksTouchController,
) : () -> Unit {

    override fun invoke() {
        // Throws if the fragment's view is gone by then, because of the !!.
        controller.fragment.view!!.findViewById<FrameLayout>(R.id.schedule).removeView(view)
    }
}
