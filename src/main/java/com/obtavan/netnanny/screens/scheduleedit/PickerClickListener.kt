/*
 * On click, passes the bound index to the presenter's picker handler, and does nothing while there
 * is no presenter.
 */
package com.obtavan.netnanny.screens.scheduleedit

import android.view.View

internal class PickerClickListener(private val i: Int, private val fragment: ScheduleEditFragment) :
    View.OnClickListener {
    override fun onClick(v: View) {
        fragment.presenter?.onPickerClicked(i)
    }
}
