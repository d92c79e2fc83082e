/*
 * Reports a click to the fragment's presenter as a selection of the bound mode. Nothing happens
 * while the presenter is null.
 */
package com.obtavan.netnanny.screens.scheduleedit

import android.view.View

internal class EditorModeClickListener(
    private val mode: ScheduleEditContract.AddMode,
    private val fragment: ScheduleEditFragment,
    private val addModes: List<AddModeView>
) :
    View.OnClickListener {
    override fun onClick(v: View) {
        fragment.presenter?.onEditorModeSelected(mode)
    }
}
