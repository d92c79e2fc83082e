package com.obtavan.netnanny.screens.scheduleedit

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.obtavan.netnanny.core.model.ModeKind
import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.screens.filterChildren
import com.obtavan.netnanny.screens.runAfterFading
import com.obtavan.netnanny.screens.widgets.SteppedTimePicker
import ru.escapetech.zift.parent.R

class ScheduleEditFragment
    : BaseFragment<ScheduleEditContract.Presenter>(),
        ScheduleEditContract.View {

    private lateinit var scheduleIntervalDrawableFactory: ScheduleIntervalDrawableFactory
    private lateinit var timeBlocksTouchController: TimeBlocksTouchController
    private var editFakeView: View? = null
    private var editTimeBlockView: View? = null
    private var editTimeBlock: ScheduleEditContract.TimeBlock? = null
    private var lastTimeBlockChangedFromEditor = false
    private var lockFromTo = false
    private val editAffectedViews = mutableSetOf<View>()
    private var stretchView: View? = null

    // Normalises the From/To pickers so that From is at most 23:45 and To is at least 15 minutes
    // after From. A null argument means the current picker value is read instead.
    private fun handleFromToSeconds(fromSecondsNull: Int?, toSecondsNull: Int?) {
        // Setting picker hour/minute can fire change listeners that re-enter this method, so the
        // lock makes those nested calls return at once.
        if (lockFromTo) return
        lockFromTo = true
        var secondsModified = false
        val fromSeconds = fromSecondsNull ?:
        (require<SteppedTimePicker>(R.id.timeFrom).hour * 60 * 60 +
                require<SteppedTimePicker>(R.id.timeFrom).minute * 60)
        var toSeconds = toSecondsNull ?:
        (require<SteppedTimePicker>(R.id.timeTo).hour * 60 * 60 +
                require<SteppedTimePicker>(R.id.timeTo).minute * 60)
        // A To of 00:00 means the end of the day, 86400 seconds, so a block can run up to
        // midnight.
        if (toSeconds == 0) toSeconds = 24 * 60 * 60
        // 86400 - 900 = 85500, which is 23:45. A From later than that is clamped, because no
        // 15-minute block could follow it within the day.
        if (fromSeconds > 24 * 60 * 60 - 15 * 60) {
            secondsModified = true
            require<SteppedTimePicker>(R.id.timeFrom).hour = 23
            require<SteppedTimePicker>(R.id.timeFrom).minute = 45
        } else if (fromSeconds + 15 * 60 > toSeconds) {
            secondsModified = true
            // If To is before 01:00 while From is after 01:00, the user probably means an end at
            // midnight, so To is set to 00:00 (end of day) rather than pushed forward.
            if (toSeconds < 60 * 60 && fromSeconds > 60 * 60) {
                require<SteppedTimePicker>(R.id.timeTo).hour = 0
                require<SteppedTimePicker>(R.id.timeTo).minute = 0
            } else {
                // For example, From 10:50 gives 39000 + 900 = 39900 seconds, so To becomes 11:05.
                // The % 24 wraps 23:45 + 15 to 00:00.
                require<SteppedTimePicker>(R.id.timeTo).hour = ((fromSeconds + 15 * 60) / 60 / 60) % 24
                require<SteppedTimePicker>(R.id.timeTo).minute = ((fromSeconds + 15 * 60) / 60) % 60
            }
        } else if (toSeconds < 15 * 60) {
            secondsModified = true
            require<SteppedTimePicker>(R.id.timeTo).hour = 0
            require<SteppedTimePicker>(R.id.timeTo).minute = 15
        }
        // The lock is released before recursing so the recursive call can validate the values just
        // written to the pickers.
        lockFromTo = false
        // After any correction the pickers are read again and checked once more. The presenter
        // only ever sees a pair that passes all checks.
        if (secondsModified) {
            handleFromToSeconds(null, null)
        } else {
            // Marks the change as coming from the editor pickers rather than from dragging a
            // block.
            lastTimeBlockChangedFromEditor = true
            presenter?.onTimeBlockChanged(fromSeconds, toSeconds, false, true, false)
        }
    }

    private fun pickerDays(): List<TextView> = listOf(
        require<TextView>(R.id.pickerDay0),
        require<TextView>(R.id.pickerDay1),
        require<TextView>(R.id.pickerDay2),
        require<TextView>(R.id.pickerDay3),
        require<TextView>(R.id.pickerDay4),
        require<TextView>(R.id.pickerDay5),
        require<TextView>(R.id.pickerDay6)
    )

    override fun displayCopyDialog(dayIndex: Int, exclaimDaysOfWeekIndices: Set<Int>) {
        CopyDialog.create(dayIndex, exclaimDaysOfWeekIndices).show(
                childFragmentManager, CopyDialog::class.java.name)
    }

    override fun hideCopyDialog() {
        (childFragmentManager.findFragmentByTag(
                CopyDialog::class.java.name) as? CopyDialog)?.dismiss()
    }

    override fun displaySaveDialog() {
        val contentView = LayoutInflater.from(requireActivity()).inflate(
                R.layout.sheet_save_discard, null, false)
        contentView.require<Button>(R.id.save).setOnClickListener {
            presenter?.onSaveChangesClicked()
        }
        contentView.require<Button>(R.id.discard).setOnClickListener {
            presenter?.onDiscardChangesClicked()
        }
        mainPresenter?.doCustomDialog(contentView)
    }

    override fun setEnabled(value: Boolean) {
        (childFragmentManager.findFragmentByTag(
                CopyDialog::class.java.name) as? CopyDialog)?.setControlsEnabled(value)
        listOf<View>(
                require<TextView>(R.id.editorCancel),
                require<TextView>(R.id.editorCurrentMode),
                require<TextView>(R.id.editorApply),
                require<SteppedTimePicker>(R.id.timeFrom),
                require<SteppedTimePicker>(R.id.timeTo),
                require<Button>(R.id.addMode1),
                require<Button>(R.id.addMode2),
                require<LinearLayout>(R.id.editMode1),
                require<LinearLayout>(R.id.editMode2)).forEach { it.isEnabled = value }
        timeBlocksTouchController.setEnabled(value)
    }

    override fun displayAddModes(addModes: List<ScheduleEditContract.AddMode>) {
        // Views of one add-mode slot: the add button and its counterpart in the editor
        class AddModeView(val addMode: TextView, val editModeLayout: View,
                          val editMode: View, val editModeText: TextView)

        listOf(
                AddModeView(
                        require<TextView>(R.id.addMode1),
                        require<LinearLayout>(R.id.editMode1Layout),
                        require<LinearLayout>(R.id.editMode1),
                        require<TextView>(R.id.editMode1Text)),
                AddModeView(
                        require<TextView>(R.id.addMode2),
                        require<LinearLayout>(R.id.editMode2Layout),
                        require<LinearLayout>(R.id.editMode2),
                        require<TextView>(R.id.editMode2Text))
        ).forEachIndexed { index, addModeView ->
            val addMode = addModes.getOrNull(index)
            if (addMode != null) {
                addModeView.addMode.text = getString(addMode.modeKind.defaultResId)
                addModeView.addMode.visibility = View.VISIBLE
                addModeView.addMode.setOnClickListener {
                    presenter?.onAddModeClicked(addMode)
                }
                addModeView.editModeText.text = getString(addMode.modeKind.defaultResId)
                addModeView.editModeLayout.visibility = View.VISIBLE
                addModeView.editMode.tag = addMode
                addModeView.editMode.setOnClickListener {
                    presenter?.onEditModeClicked(addMode)
                }
            } else {
                addModeView.addMode.visibility = View.GONE
                addModeView.editModeLayout.visibility = View.GONE
            }
        }
    }

    private fun updateTimeBlockView(view: View, timeBlock: ScheduleEditContract.TimeBlock?,
                                    start: Int, duration: Int) {
        // This is the drawable height of the 24-hour bar: the schedule's minimum height minus its
        // vertical padding.
        val barHeight = require<FrameLayout>(R.id.schedule).minimumHeight -
                require<FrameLayout>(R.id.schedule).paddingTop -
                require<FrameLayout>(R.id.schedule).paddingBottom
        // Maps seconds of the day onto pixels, rounding to the nearest pixel. With a 960 px bar,
        // 6:00 (21600 s) gives 240 px.
        val vStart = (start.toDouble() * barHeight / (24.0 * 60.0 * 60.0) + 0.5).toInt()
        // The end pixel is rounded on its own and capped at the bar height, so rounding can never
        // push a block past the bottom.
        val vDuration = minOf(
            barHeight,
            (duration.toDouble() * barHeight / (24.0 * 60.0 * 60.0) + 0.5).toInt() + vStart
        ) - vStart
        (view.background as ScheduleIntervalDrawableFactory.IntervalDrawable).setData(start, duration)
        // A non-null block means a newly created view. It gets fresh layout params and the block
        // is stored as its tag. For an existing view, only changed values are applied, which
        // avoids needless layout passes.
        if (timeBlock != null) {
            view.tag = timeBlock
            val layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, vDuration)
            layoutParams.topMargin = vStart
            view.layoutParams = layoutParams
        } else {
            val layoutParams = view.layoutParams as FrameLayout.LayoutParams
            if (layoutParams.height != vDuration || layoutParams.topMargin != vStart) {
                layoutParams.height = vDuration
                layoutParams.topMargin = vStart
                view.requestLayout()
            }
        }
    }

    private fun restoreTimeBlockView(view: View) {
        // Sets the view back to the time range of the block stored in its tag, dropping any
        // temporary drag geometry.
        val timeBlock = view.tag as ScheduleEditContract.TimeBlock
        updateTimeBlockView(view, null, timeBlock.startTime, timeBlock.duration)
    }

    private fun addTimeBlockView(timeBlock: ScheduleEditContract.TimeBlock,
                                 animateStandard: Boolean): View {
        val view = View(require<FrameLayout>(R.id.schedule).context)
        view.background = scheduleIntervalDrawableFactory.IntervalDrawable(
                getString(timeBlock.modeKind.defaultResId),
                when(timeBlock.modeKind) {
                    ModeKind.STANDARD -> ScheduleIntervalDrawableFactory.Color.STANDARD
                    ModeKind.NO_INTERNET -> ScheduleIntervalDrawableFactory.Color.NO_INTERNET
                    ModeKind.PAUSE_DEVICE -> ScheduleIntervalDrawableFactory.Color.PAUSE_DEVICE
                    else -> ScheduleIntervalDrawableFactory.Color.STANDARD
                },
                timeBlock.new)
        updateTimeBlockView(view, timeBlock, timeBlock.startTime, timeBlock.duration)
        require<FrameLayout>(R.id.schedule).addView(view)
        // Only STANDARD blocks fade in, starting from transparent.
        if (animateStandard && timeBlock.modeKind == ModeKind.STANDARD) {
            view.alpha = 0f
            view.runAfterFading(1f)
        }
        return view
    }

    override fun displayTimeBlocks(pickerIndex: Int, timeBlocks: List<ScheduleEditContract.TimeBlock>,
                                   defaultKind: ModeKind, scroll: Boolean) {
        // Every edit state points at views that removeAllViews is about to discard, so it is all
        // reset first.
        editTimeBlock = null
        editTimeBlockView = null
        editFakeView = null
        editAffectedViews.clear()
        stretchView = null
        pickerDays().forEachIndexed {
            index, textView -> textView.isSelected = index == pickerIndex
        }
        // If STANDARD blocks were already shown, the redraw is a refresh, so new blocks are not
        // faded in again.
        val animate = require<FrameLayout>(R.id.schedule).filterChildren { child: View ->
            (child.tag as? ScheduleEditContract.TimeBlock)?.modeKind == ModeKind.STANDARD
        }.isNotEmpty()
        // First remove all
        require<FrameLayout>(R.id.schedule).removeAllViews()
        // Scans the sorted blocks and fills each gap, plus the tail up to 24:00, with a
        // defaultKind block. This way the whole day is always covered.
        var lastEnd: Int = 0
        // Add possible spaces and period rows
        timeBlocks.forEach {
            if (it.startTime > lastEnd) {
                addTimeBlockView(ScheduleEditContract.TimeBlock(defaultKind, emptySet(), false,
                        lastEnd, it.startTime - lastEnd), !animate)
            }
            addTimeBlockView(it, !animate)
            lastEnd = it.startTime + it.duration
        }
        if (lastEnd < 24 * 60 * 60) {
            addTimeBlockView(ScheduleEditContract.TimeBlock(defaultKind, emptySet(), false,
                    lastEnd, 24 * 60 * 60 - lastEnd), !animate)
        }
        if (scroll) {
            require<ScrollView>(R.id.scheduleScroll).scrollY = 0
        }
        // Cross indents depend on the final view geometry, so they are updated just before the
        // next draw, once layout has run.
        require<ScrollView>(R.id.scheduleScroll).postPreDraw {
            updateCrossIndents()
        }
    }

    override fun setEditorVisibility(visibility: ScheduleEditContract.EditorVisibility, editTimeBlock: ScheduleEditContract.TimeBlock?, modeSelector: Boolean, disableScroll: Boolean) {
        when (visibility) {
            ScheduleEditContract.EditorVisibility.HIDDEN -> {
                hideEditor()
            }
            else -> {
                // A non-hidden editor with a null block is ignored.
                editTimeBlock?.let { displayEditor(visibility, it,
                        modeSelector, disableScroll) }
            }
        }
    }
}
