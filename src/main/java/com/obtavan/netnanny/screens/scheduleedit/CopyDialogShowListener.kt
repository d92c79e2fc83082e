/*
 * Fills in the copy-schedule dialog once it is shown. It wires the positive button to
 * CopyConfirmClickListener, titles the dialog with the source day's weekday name, and labels the
 * six pickers with the other six weekdays. Each picker's tag holds its day index for the confirm
 * listener, and its exclamation view is visible only for indices in exclaimDaysOfWeekIndices.
 */
package com.obtavan.netnanny.screens.scheduleedit

import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.obtavan.netnanny.screens.getLocaleForFormatter
import ru.escapetech.zift.parent.R
import java.text.SimpleDateFormat
import java.util.Calendar

internal class CopyDialogShowListener(
    val copyDialog: ScheduleEditFragment.CopyDialog,
    val dialog: AlertDialog,
    private val dayOfWeekIndex: Int,
    private val exclaimDaysOfWeekIndices: Set<Int>
) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface) {
        // Setting the listener on the button itself replaces the dialog's default handling, so
        // this click does not dismiss the dialog on its own.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(CopyConfirmClickListener(this))
        val calendar = Calendar.getInstance()
        val format = SimpleDateFormat("EEEE", getLocaleForFormatter())
        // DAY_OF_WEEK counts from 1 with Sunday as 1, so day index 0 maps to Sunday; the EEEE
        // pattern gives the full weekday name.
        calendar.set(Calendar.DAY_OF_WEEK, dayOfWeekIndex + 1)
        dialog.findViewById<TextView>(com.appboy.ui.R.id.title)!!.text =
            copyDialog.getString(R.string.apply_schedule_to_format, format.format(calendar.time))
        listOf(
            com.contentwatch.ghoti.cp2.parent.R.id.pickerDay0 to R.id.pickerDay0Exclamation,
            com.contentwatch.ghoti.cp2.parent.R.id.pickerDay1 to R.id.pickerDay1Exclamation,
            com.contentwatch.ghoti.cp2.parent.R.id.pickerDay2 to R.id.pickerDay2Exclamation,
            com.contentwatch.ghoti.cp2.parent.R.id.pickerDay3 to R.id.pickerDay3Exclamation,
            com.contentwatch.ghoti.cp2.parent.R.id.pickerDay4 to R.id.pickerDay4Exclamation,
            com.contentwatch.ghoti.cp2.parent.R.id.pickerDay5 to R.id.pickerDay5Exclamation
        ).forEachIndexed { index, (checkBoxId, exclaimId) ->
            // the day being copied from is left out of the pickers
            val i = if (index >= dayOfWeekIndex) index + 1 else index
            val checkBox = dialog.findViewById<CheckBox>(checkBoxId)!!
            val exclaim = dialog.findViewById<View>(exclaimId)!!
            // Example: with dayOfWeekIndex 2, pickers 0 to 5 show days 0, 1, 3, 4, 5, 6.
            calendar.set(Calendar.DAY_OF_WEEK, i + 1)
            checkBox.text = format.format(calendar.time)
            // The tag stores the day index, not the picker position, which is what the confirm
            // listener reads back.
            checkBox.tag = i
            exclaim.visibility = if (exclaimDaysOfWeekIndices.contains(i)) View.VISIBLE else View.GONE
        }
    }
}
