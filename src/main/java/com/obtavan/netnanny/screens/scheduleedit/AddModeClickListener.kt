/*
 * Turns a click into a presenter call carrying the bound mode and a fixed second argument of 0.
 */
package com.obtavan.netnanny.screens.scheduleedit

import android.view.View

internal class AddModeClickListener(
    private val mode: ScheduleEditContract.AddMode,
    private val fragment: ScheduleEditFragment,
    private val addModes: List<AddModeView>
) :
    View.OnClickListener {
    override fun onClick(v: View) {
        run {
            // Safe call: the click has no effect while the fragment has no presenter.
            fragment.presenter?.onAddModeClicked(mode, 0)
        }
    }
}
