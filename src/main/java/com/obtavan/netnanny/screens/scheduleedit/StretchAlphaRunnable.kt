/*
 * Sets both stretch indicators to the given alpha, then has the fragment position them against the
 * anchor view.
 */
package com.obtavan.netnanny.screens.scheduleedit

import android.view.View
import ru.escapetech.zift.parent.R

internal class StretchAlphaRunnable(
    private val alpha: Float,
    private val anchor: View,
    private val fragment: ScheduleEditFragment,
    private val editTimeBlock: ScheduleEditContract.TimeBlock?
) : Runnable {

    override fun run() {
        // requireView throws if the fragment has no view by the time this runnable runs.
        fragment.requireView().findViewById<View>(R.id.stretchUp).alpha = alpha
        fragment.requireView().findViewById<View>(R.id.stretchDown).alpha = alpha
        fragment.locateStretchIndicators(anchor)
    }

}
