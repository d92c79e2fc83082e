/*
 * Handles the copy dialog's confirm click by reading the six day checkboxes, collecting the day
 * indices stored in the tags of the checked ones, and passing that set to the parent fragment's
 * presenter.
 */
package com.obtavan.netnanny.screens.scheduleedit

import android.view.View
import android.widget.CheckBox
import com.contentwatch.ghoti.cp2.parent.R

internal class CopyConfirmClickListener(
    private val showListener: CopyDialogShowListener
) : View.OnClickListener {
    override fun onClick(v: View) {
        val checkBoxes = listOf(
            R.id.pickerDay0,
            R.id.pickerDay1,
            R.id.pickerDay2,
            R.id.pickerDay3,
            R.id.pickerDay4,
            R.id.pickerDay5
        ).map {
            showListener.dialog.findViewById<CheckBox>(it)!!
        }
        // Each tag is the day index set in CopyDialogShowListener.onShow, so the Int cast needs
        // onShow to have run first.
        val checkBoxTagChecked = checkBoxes.map { it.tag as Int to it.isChecked }
        // Example: boxes tagged 2 and 5 checked gives {2, 5}; none checked gives an empty set.
        val selectedDaysOfWeekIndices = checkBoxTagChecked.filter { it.second }.map { it.first }.toSet()
        (showListener.copyDialog.parentFragment as ScheduleEditFragment).presenter
                ?.onCopyScheduleConfirmed(selectedDaysOfWeekIndices)
    }
}
