package com.obtavan.netnanny.screens.scheduleedit

import android.view.View
import com.obtavan.netnanny.core.getShortTimeFormatter
import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.screens.filterChildren
import kotlinx.android.synthetic.main.fragment_schedule_edit.*
import java.util.Date

class ScheduleEditFragment : BaseFragment<ScheduleEditContract.Presenter>(),
        ScheduleEditContract.View {

    private var editTimeBlockView: View? = null
    private var editFakeView: View? = null
    private var editTimeBlock: ScheduleEditContract.TimeBlock? = null
    private val editAffectedViews: MutableSet<View> = mutableSetOf()
    private var stretchView: View? = null
    private var stretchTimeBlock: ScheduleEditContract.TimeBlock? = null
    private var lockFromTo = false
    private var lastTimeBlockChangedFromEditor = false
    private lateinit var editorBlockController: EditorBlockController
    private lateinit var timeBlocksTouchController: TimeBlocksTouchController
    private lateinit var scheduleDetailDrawable: ScheduleDetailDrawable

    private fun displayEditorFlat() {
        this.editorBlockController.displayFlat()
    }

    private fun displayEditor(
            visibility: ScheduleEditContract.EditorVisibility,
            editTimeBlock: ScheduleEditContract.TimeBlock,
            modeSelector: Boolean,
            disableScroll: Boolean
    ) {
        // Same start as before but a different end: the end was moved, so scroll to the end instead of the start
        val timeBlockChangedFromEditor = this.editTimeBlock?.let {
            it.startTime == editTimeBlock.startTime &&
                    it.startTime + it.duration != editTimeBlock.startTime + editTimeBlock.duration
        } ?: false
        this.editTimeBlock = editTimeBlock
        val editTimeBlockView = this.editTimeBlockView.let {
            if (it != null && (it.tag as ScheduleEditContract.TimeBlock).modeKind == editTimeBlock.modeKind) {
                updateTimeBlockView(it, null, editTimeBlock.startTime, editTimeBlock.duration)
                it
            } else {
                it?.let { schedule.removeView(it) }
                addTimeBlockView(editTimeBlock, false)
            }
        }
        this.editTimeBlockView = editTimeBlockView

        val startTime = editTimeBlock.startTime
        val endTime = editTimeBlock.startTime + editTimeBlock.duration

        var fakeDisplayed = false
        var i = 0
        val n = schedule.childCount
        while (i < n) {
            val view = schedule.getChildAt(i)
            if (view != editTimeBlockView && view != editFakeView) {
                val timeBlock = (view.tag as ScheduleEditContract.TimeBlock)
                val viewStartTime = timeBlock.startTime
                val viewEndTime = viewStartTime + timeBlock.duration
                // Any other block wholly inside [startTime, endTime] is hidden while the edit
                // lasts; it is recorded in editAffectedViews so the last branch can bring it back
                // when the edited range moves off it.
                if (viewStartTime >= startTime && viewEndTime <= endTime) {
                    editAffectedViews.add(view)
                    view.visibility = View.GONE
                } else if (viewStartTime < startTime && viewEndTime > endTime) {
                    editAffectedViews.add(view)
                    view.visibility = View.VISIBLE

                    updateTimeBlockView(view, null, viewStartTime, startTime - viewStartTime)

                    // Only one fake view exists at a time; if it carries a different mode kind
                    // than the block being split, it is removed and built again so its mode kind
                    // matches.
                    var editFakeViewValue = editFakeView
                    if (editFakeViewValue != null) {
                        val editFakeTimeBlockValue = editFakeViewValue.tag as ScheduleEditContract.TimeBlock
                        if (editFakeTimeBlockValue.modeKind != timeBlock.modeKind) {
                            schedule.removeView(editFakeViewValue)
                            editFakeViewValue = null
                            this.editFakeView = null
                        }
                    }

                    if (editFakeViewValue != null) {
                        updateTimeBlockView(editFakeViewValue, null, endTime, viewEndTime - endTime)
                    } else {
                        this.editFakeView = addTimeBlockView(
                            ScheduleEditContract.TimeBlock(timeBlock.modeKind, timeBlock.ids, timeBlock.new, endTime, viewEndTime - endTime),
                            false
                        )
                    }
                    fakeDisplayed = true
                } else if (startTime <= viewStartTime && endTime > viewStartTime) {
                    editAffectedViews.add(view)
                    view.visibility = View.VISIBLE

                    updateTimeBlockView(view, null, endTime, viewEndTime - endTime)
                } else if (startTime + 1 <= viewEndTime && endTime >= viewEndTime) {
                    editAffectedViews.add(view)
                    view.visibility = View.VISIBLE

                    updateTimeBlockView(view, null, viewStartTime, startTime - viewStartTime)
                } else if (editAffectedViews.remove(view)) {
                    view.visibility = View.VISIBLE
                    restoreTimeBlockView(view)
                }
            }
            i++
        }

        // If no block was split on this pass, the fake view from an earlier pass is stale and is
        // removed.
        val oldEditFakeView = editFakeView
        if (!fakeDisplayed && oldEditFakeView != null) {
            schedule.removeView(oldEditFakeView)
            editFakeView = null
        }

        // lockFromTo is raised while the pickers are set from code, and the prior value is
        // restored afterwards, not cleared, so nested calls keep the outer lock.
        val oldLock = lockFromTo
        lockFromTo = true
        // The pickers are written only when they differ, in seconds, from the block; rewriting an
        // equal value would change nothing.
        val timeFromVal = timeFrom.hour * 60 * 60 + timeFrom.minute * 60
        val timeToVal = timeTo.hour * 60 * 60 + timeTo.minute * 60
        if (timeFromVal != editTimeBlock.startTime) {
            // "% 24" wraps a block ending at midnight back to 0, e.g. 86400 s gives hour 0, minute
            // 0.
            timeFrom.hour = editTimeBlock.startTime / 60 / 60 % 24
            timeFrom.minute = editTimeBlock.startTime / 60 % 60
        }
        if (timeToVal != editTimeBlock.startTime + editTimeBlock.duration) {
            timeTo.hour = (editTimeBlock.startTime + editTimeBlock.duration) / 60 / 60 % 24
            timeTo.minute = (editTimeBlock.startTime + editTimeBlock.duration) / 60 % 60
        }
        lockFromTo = oldLock

        if (modeSelector) {
            editModeShade.visibility = View.VISIBLE
            editModeLayout.visibility = View.VISIBLE

            arrow.rotation = 180f

            for (modeView in arrayOf(
                ModeView(editMode1, editMode1Check, editMode1Layout),
                ModeView(editMode2, editMode2Check, editMode2Layout)
            )) {
                if (modeView.editModeLayout.visibility == View.VISIBLE) {
                    val addMode = modeView.editMode.tag as ScheduleEditContract.AddMode
                    modeView.editModeCheck.visibility =
                        if (addMode.modeKind == editTimeBlock.modeKind) View.VISIBLE else View.GONE
                }
            }
        } else {
            editModeShade.visibility = View.GONE
            editModeLayout.visibility = View.GONE

            arrow.rotation = 0f
        }

        editorCurrentMode.text = getString(editTimeBlock.modeKind.defaultResId)

        // Maps a time in seconds onto the schedule's inner height, e.g. 43200 s (noon) with 1200
        // px content lands at paddingTop + 600.
        val visibleTimeInDay: Int =
                schedule.paddingTop + ((if (timeBlockChangedFromEditor) endTime else startTime).toDouble() * (schedule.height - schedule.paddingTop - schedule.paddingBottom) / (60 * 60 * 24)).toInt()

        if (visibility == ScheduleEditContract.EditorVisibility.FULL) {
            editorBlockController.displayFull(if (disableScroll) null else visibleTimeInDay)
        } else {
            editorBlockController.displayFlat()
        }

        // The stretch handles are hidden at once and then faded back in after the next layout
        // pass, so they never show at the block's old position.
        if (!editTimeBlock.new && lastTimeBlockChangedFromEditor) {
            val oldStrtchUpAlpha = stretchUp.alpha
            stretchUp.alpha = 0f
            stretchDown.alpha = 0f
            editTimeBlockView.post {
                // Fade the stretch handles back in once the block has been laid out
                stretchUp.animate().alpha(oldStrtchUpAlpha)
                stretchDown.animate().alpha(oldStrtchUpAlpha)
            }
        }
    }

    private fun hideEditor() {
        editTimeBlock = null
        editFakeView = null
        editTimeBlockView = null
        editAffectedViews.clear()
        editorBlockController.hide()
    }

    override fun setStretchTimeBlock(timeBlock: ScheduleEditContract.TimeBlock?) {
        stretchTimeBlock = timeBlock

        // A new block is matched by its new flag alone, since only one can exist; an existing
        // block is matched by tag equality.
        stretchView = timeBlock?.let {
            if (timeBlock.new) {
                schedule.filterChildren {
                    (it.tag as? ScheduleEditContract.TimeBlock)?.new == true
                }.firstOrNull()
            } else {
                schedule.filterChildren {
                    timeBlock == it.tag as? ScheduleEditContract.TimeBlock
                }.firstOrNull()
            }
        }
        stretchView?.let {
            timeBlocksTouchController.setLastStretchPos(Pair(it.getTop(), it.getBottom()))
        } ?: timeBlocksTouchController.setLastStretchPos(null)

        updateStretchIndicators()
    }

    override fun scrollToTimeBlock(timeBlock: ScheduleEditContract.TimeBlock) {
        // Pixels per second of the day; the block's start is centred in the scroll view by
        // subtracting half the viewport height.
        val ratio = 1f * (schedule.height - schedule.paddingTop - schedule.paddingBottom + 1) / 60 / 24 / 60
        val y = ratio * timeBlock.startTime
        scheduleScroll.smoothScrollTo(0, (y - scheduleScroll.height / 2).toInt())
    }

    override fun displayTimeLine(seconds: Long) {
        // Pairs the given seconds value with the current wall-clock time formatted for display.
        val pair = seconds to requireContext().getShortTimeFormatter().format(Date())
        scheduleDetailDrawable.setTimeLinePair(pair)
    }

    private data class ModeView(
            val editMode: View,
            val editModeCheck: View,
            val editModeLayout: View
    )
}
