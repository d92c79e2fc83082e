/*
 * Declares the screen contract between a passive view and its presenter for editing one day's
 * schedule. The presenter pushes state through the View methods: available modes, time blocks, the
 * editor panel, dialogs and the time marker. The view reports user actions back through the
 * Presenter callbacks. AddMode and TimeBlock are the values passed both ways.
 */
package com.obtavan.netnanny.screens.scheduleedit

import com.obtavan.netnanny.core.model.ModeKind
import com.obtavan.netnanny.screens.base.BaseContract

interface ScheduleEditContract {

    companion object {
        const val TIME_STEP = 15
        const val MAX_STEP = 60
    }

    data class AddMode(val id: String, val modeKind: ModeKind)
    /**
     * As a data class, equality compares every field, including ids, new, startTime and duration.
     * A block handed back to the presenter only matches an earlier one if none of these changed.
     */
    data class TimeBlock(val modeKind: ModeKind,
                         val ids: Set<Long>,
                         val new: Boolean,
                         val startTime: Int,
                         val duration: Int)

    /**
     * The editor panel has three display states. setEditorVisibility passes one of them together
     * with the block being edited, or null when no block is given.
     */
    enum class EditorVisibility {
        FULL, FLAT, HIDDEN
    }

    interface View : BaseContract.View {
        fun setEnabled(value: Boolean)
        fun displayAddModes(addModes: List<AddMode>)
        fun setStretchTimeBlock(timeBlock: TimeBlock?)
        fun displayTimeBlocks(pickerIndex: Int, timeBlocks: List<TimeBlock>, defaultKind: ModeKind, scroll: Boolean)
        fun displayTimeLine(seconds: Long)
        fun setEditorVisibility(visibility: EditorVisibility,
                                editTimeBlock: TimeBlock?,
                                modeSelector: Boolean,
                                disableScroll: Boolean)
        fun scrollToTimeBlock(timeBlock: TimeBlock)
        fun hideCopyDialog()
        fun displayCopyDialog(dayIndex: Int, exclaimDaysOfWeekIndices: Set<Int>)
        fun displaySaveDialog()
        fun displayScheduleSavedAlert()
    }

    interface Presenter : BaseContract.Presenter<View> {

        fun onAddModeClicked(addMode: AddMode, secondsPosition: Int)
        fun onPickerClicked(pickerIndex: Int)
        fun onSaveChangesClicked()
        fun onEditorCancelClicked()
        fun onEditorCurrentModeClicked()
        fun onEditorModeSelected(addMode: AddMode)
        fun onEditTimeBlockGestureStarted(timeBlock: TimeBlock)

        fun onEditorApplyClicked(clearStretchIndicators: Boolean)
        fun onCopyScheduleClicked()
        fun onCopyScheduleConfirmed(dayIndices: Set<Int>)
        fun onTimeBlockClicked(timeBlock: TimeBlock)
        fun onTimeBlockDeleteClicked(timeBlock: TimeBlock)
        /**
         * Reports an edited range. The flags tell the presenter whether the change may be applied
         * to a block that is not new, whether to show the full editor, and whether the user is
         * still stretching the block.
         */
        fun onTimeBlockChanged(fromSeconds: Int,
                               toSeconds: Int,
                               canApplyIfNotNew: Boolean,
                               showFull: Boolean,
                               stretching: Boolean)
        fun onDiscardChangesClicked()
    }
}
