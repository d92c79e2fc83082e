/*
 * Draws one day's schedule as a vertical 24-hour bar of interval views, one per time block, and
 * lets the user edit it by tapping a weekday, by setting start and end in two stepped time pickers
 * inside a sliding editor, or by dragging and stretching blocks with touch. Every edit goes to the
 * presenter, which answers through the View methods (displayTimeBlocks, setEditorVisibility,
 * setStretchTimeBlock and the others), and those rebuild or reshape the views. Times are seconds
 * since midnight and are mapped to pixels as inner bar height divided by 86400. editTimeBlock,
 * editTimeBlockView, editAffectedViews and editFakeView together describe the block shown in the
 * editor and the neighbours reshaped around it. stretchView and stretchTimeBlock mark the block
 * that carries the stretch handles, and lockFromTo keeps programmatic picker writes from being
 * reported back as edits.
 */
package com.obtavan.netnanny.screens.scheduleedit

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.GestureDetectorCompat
import androidx.annotation.IdRes
import androidx.fragment.app.DialogFragment
import com.obtavan.netnanny.core.getShortTimeFormatter
import com.obtavan.netnanny.core.model.ModeKind
import com.obtavan.netnanny.screens.PresenterInjector
import com.obtavan.netnanny.screens.ScheduleDrawable
import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.screens.dp
import com.obtavan.netnanny.screens.filterChildren
import com.obtavan.netnanny.screens.localeForFormatter
import com.obtavan.netnanny.screens.runAfterFading
import com.obtavan.netnanny.screens.scheduleedit.ScheduleEditContract.TimeBlock
import com.obtavan.netnanny.screens.scheduleedit.ScheduleIntervalDrawableFactory.IntervalDrawable
import com.obtavan.netnanny.screens.widgets.SteppedTimePicker
import kotlinx.android.synthetic.main.fragment_schedule_edit.*
import kotlinx.android.synthetic.main.fragment_schedule_edit.view.*
import ru.escapetech.zift.parent.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Fragment side of the schedule-edit contract; the presenter is attached through askPresenter and
 * is used only through null-safe calls, so user actions made before it is attached do nothing.
 */
class ScheduleEditFragment :
    BaseFragment<ScheduleEditContract.Presenter>(),
    ScheduleEditContract.View {

    /**
     * Seven (short name, full name) pairs indexed 0..6, where index 0 is Calendar.DAY_OF_WEEK
     * value 1 (Sunday in java.util.Calendar); pickerDays uses the same index order.
     */
    private lateinit var daysOfWeekNames: List<Pair<String, String>>
    private lateinit var scheduleDetailDrawable: ScheduleDetailDrawable
    private lateinit var scheduleIntervalDrawableFactory: ScheduleIntervalDrawableFactory
    /**
     * Block currently shown in the editor, or null while the editor is hidden; displayEditor
     * compares it with the incoming block to tell whether only the end moved.
     */
    private var editTimeBlock: TimeBlock? = null
    /**
     * Interval view that draws editTimeBlock; displayEditor reuses it while the mode kind stays
     * the same.
     */
    private var editTimeBlockView: View? = null
    /**
     * Other block views that the edited block overlaps and that were therefore hidden or trimmed;
     * each is restored once the overlap ends, and the set is emptied whenever the editor state is
     * reset.
     */
    private val editAffectedViews: MutableSet<View> = mutableSetOf()
    /**
     * Extra view that draws the tail of a neighbour which the edited block splits in two, or null
     * when no neighbour encloses the edited block.
     */
    private var editFakeView: View? = null
    private var scheduleDrawable: ScheduleDrawable? = null
    /**
     * View that currently carries the stretch handles; the touch controller reads and clears it.
     */
    internal var stretchView: View? = null
    private var stretchTimeBlock: TimeBlock? = null
    /**
     * True when the last reported change came from the pickers and false after a drag or stretch;
     * displayEditor fades the handles only in the first case.
     */
    private var lastTimeBlockChangedFromEditor = false
    /**
     * Re-entrancy guard for handleFromToSeconds: while it is true, picker changes are not
     * processed.
     */
    private var lockFromTo = false
    private lateinit var editorBlockController: EditorBlockController
    internal lateinit var timeBlocksTouchController: TimeBlocksTouchController
    /**
     * Matches any view whose background is an IntervalDrawable, and addTimeBlockView gives one to
     * every block view whatever its mode.
     */
    internal val filterAllNonStandardTimeBlockView: (View) -> Boolean = { it.background is IntervalDrawable }

    override val layoutResource: Int
        get() = R.layout.fragment_schedule_edit

    /**
     * Shorthand for findViewById on the fragment's root view, typed as the caller requests;
     * requireView throws once the view is gone.
     */
    private fun <T : View> require(@IdRes id: Int): T = requireView().require(id)
    private fun <T : View> View.require(@IdRes id: Int): T = findViewById(id)
    override val lightStatusBar = true

    /**
     * Hands the injector this fragment plus a pair built from the string and int arguments;
     * requireArguments throws if the fragment was created without arguments.
     */
    override fun askPresenter() {
        PresenterInjector.getInstance().injectPresenter(
            this,
            (requireArguments().getString("EXTRA_STRING") to
            requireArguments().getInt("EXTRA_INT")))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        customActionBar.setOnLeftClicked { presenter?.onBackPressed() }
        customActionBar.setOnRightClicked { presenter?.onCopyScheduleClicked() }
        // "EEE" and "EEEE" give the abbreviated and the full weekday name in the formatter locale.
        val dateFormat = SimpleDateFormat("EEE", localeForFormatter)
        val fullDateFormat = SimpleDateFormat("EEEE", localeForFormatter)
        val calendar = Calendar.getInstance()
        // Setting DAY_OF_WEEK moves the same calendar within its current week, so each format call
        // returns the name of that weekday.
        daysOfWeekNames = listOf(1, 2, 3, 4, 5, 6, 7).map {
            calendar.set(Calendar.DAY_OF_WEEK, it)
            dateFormat.format(calendar.time) to fullDateFormat.format(calendar.time)
        }
        // Keeps the weekday row as tall as its first cell is wide, so the cells stay square; the
        // height is set only when it differs, because requestLayout causes another global layout
        // and setting it every time would keep the loop going.
        daysOfWeek.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Global layout callbacks can still arrive after the fragment's view is destroyed;
                // they are ignored then.
                if (this@ScheduleEditFragment.view == null) {
                    return
                }
                val width = daysOfWeek.getChildAt(0).width
                if (daysOfWeek.layoutParams.height != width) {
                    daysOfWeek.layoutParams.height = width
                    daysOfWeek.requestLayout()
                }
            }
        })
        schedule.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (this@ScheduleEditFragment.view == null) {
                    return
                }
                // Places the handles horizontally: stretchUp is centred at three quarters of the
                // root width and stretchDown at two thirds. Integer division happens first, so a
                // width of 1080 gives 810 and 720 before half the handle width is taken off.
                stretchUp.x = (view.width / 4 * 3 - stretchUp.width / 2).toFloat()
                stretchDown.x = (view.width / 3 * 2 - stretchDown.width / 2).toFloat()
            }
        })
        // Labels the seven day pickers with short names; a click sends the picker's 0-based index.
        pickerDays().forEachIndexed { i, view ->
            view.text = daysOfWeekNames[i].first
            view.setOnClickListener { presenter?.onPickerClicked(i) }
        }
        val currentActivity = requireActivity()
        scheduleDetailDrawable = ScheduleDetailDrawable(currentActivity)
        schedule.background = scheduleDetailDrawable
        scheduleIntervalDrawableFactory = ScheduleIntervalDrawableFactory(currentActivity)

        // On narrow screens the editor height is scaled by the ratio squared, and the ratio is
        // capped at 1 here. For example, a smallest width of 320dp gives 0.889, so a height of 300
        // px becomes 237 px.
        editorLayout.layoutParams.apply { smallScreenRatio(editorLayout, false).let { height = (height * it * it).toInt() } }
        editorBlockController = EditorBlockController()

        editorCancel.setOnClickListener { presenter?.onEditorCancelClicked() }
        editorCurrentMode.setOnClickListener { _ -> presenter?.onEditorCurrentModeClicked() }
        editorApply.setOnClickListener { _ -> presenter?.onEditorApplyClicked(true) }

        // Tapping the collapsed editor expands it to full height without scrolling the schedule.
        clickAreaForExpandEditor.setOnClickListener { editorBlockController.displayFull(null) }


        timeFrom.step = ScheduleEditContract.TIME_STEP
        timeTo.step = ScheduleEditContract.TIME_STEP
        // Drag handling writes block times into the pickers directly, so while dragging is true a
        // picker change is ignored unless the edited block is new, and those programmatic updates
        // are not reported as editor edits.
        timeFrom.onTimeChangedListener = from@{ _, h, m ->
            if (timeBlocksTouchController.dragging && !(timeBlocksTouchController.dragging && editTimeBlock?.new == true)) {
                return@from
            }

            // Converts the picker value to seconds: 9:30 gives 9*3600 + 30*60 = 34200.
            handleFromToSeconds(h * 60 * 60 + m * 60, null)
        }
        timeTo.onTimeChangedListener = to@{ _, h, m ->
            if (timeBlocksTouchController.dragging && !(timeBlocksTouchController.dragging && editTimeBlock?.new == true)) {
                return@to
            }

            handleFromToSeconds(null, h * 60 * 60 + m * 60)
        }


        // Cross indents depend on scrollY, so they are recomputed on every scroll change.
        scheduleScroll.viewTreeObserver.addOnScrollChangedListener {
            if (this@ScheduleEditFragment.view == null) {
                return@addOnScrollChangedListener
            }

            updateCrossIndents()
        }

        // Created last because its init registers the touch listener on scheduleScroll; the picker
        // listeners above read its dragging flag, so it must exist before any picker change is
        // delivered.
        timeBlocksTouchController = TimeBlocksTouchController()
    }

    /**
     * For each interval view, sets its cross indent to how far the current scrollY reaches into
     * the view, or 0 when scrollY is outside the view's span. For example, a view spanning y
     * 400..700 with scrollY 500 gets 100. computeScroll first moves any running scroller so that
     * scrollY is current.
     */
    private fun updateCrossIndents() {
        scheduleScroll.computeScroll()
        schedule.filterChildren { it.background is IntervalDrawable }.forEach {
            val heightInterval = it.y..it.bottom.toFloat()
            (it.background as IntervalDrawable).setCrossIndent(if (heightInterval.contains(scheduleScroll.scrollY.toFloat())) {
                scheduleScroll.scrollY - it.y
            } else {
                0f
            })
        }
    }

    /**
     * Writes hours and minutes into both pickers; lockFromTo is not set here, so the picker
     * listeners still see these changes.
     */
    private fun updateTimeSelectorsValues(fromDateTime: Pair<Int, Int>, toDateTime: Pair<Int, Int>) {
        timeFrom.tag = true
        timeFrom.hour = fromDateTime.first
        timeFrom.minute = fromDateTime.second
        timeTo.hour = toDateTime.first
        timeTo.minute = toDateTime.second
    }

    /**
     * Fills a missing side from the matching picker, then corrects the pickers so the block lies
     * within the day and is at least 15 minutes long. After any correction it runs again with both
     * sides read back from the pickers; only values that pass every check reach the presenter.
     */
    private fun handleFromToSeconds(fromSecondsNull: Int?, toSecondsNull: Int?) {
        // Setting the pickers below can invoke their listeners, which call back here; the lock
        // turns those nested calls into no-ops.
        if (lockFromTo) return
        lockFromTo = true
        var secondsModified = false
        val fromSeconds = fromSecondsNull ?:
        (require<SteppedTimePicker>(R.id.timeFrom).hour * 60 * 60 +
                require<SteppedTimePicker>(R.id.timeFrom).minute * 60)
        var toSeconds = toSecondsNull ?:
        (require<SteppedTimePicker>(R.id.timeTo).hour * 60 * 60 +
                require<SteppedTimePicker>(R.id.timeTo).minute * 60)
        // An end of 00:00 means midnight at the end of the day, so 0 becomes 86400.
        if (toSeconds == 0) toSeconds = 24 * 60 * 60
        // A start after 23:45 (85500 s) is pulled back to 23:45, the last start that still leaves
        // a 15-minute block.
        if (fromSeconds > 24 * 60 * 60 - 15 * 60) {
            secondsModified = true
            require<SteppedTimePicker>(R.id.timeFrom).hour = 23
            require<SteppedTimePicker>(R.id.timeFrom).minute = 45
        } else if (fromSeconds + 15 * 60 > toSeconds) {
            secondsModified = true
            // An end before 01:00 with a start after 01:00 is set to 00:00, which the next pass
            // reads as 86400. For example, 23:00 to 00:30 ends up as 23:00 to 24:00.
            if (toSeconds < 60 * 60 && fromSeconds > 60 * 60) {
                require<SteppedTimePicker>(R.id.timeTo).hour = 0
                require<SteppedTimePicker>(R.id.timeTo).minute = 0
            } else {
                // The end moves to start plus 15 minutes, wrapped to 24 hours, so a start of 23:45
                // gives 00:00, which again means end of day.
                require<SteppedTimePicker>(R.id.timeTo).hour = ((fromSeconds + 15 * 60) / 60 / 60) % 24
                require<SteppedTimePicker>(R.id.timeTo).minute = ((fromSeconds + 15 * 60) / 60) % 60
            }
        } else if (toSeconds < 15 * 60) {
            secondsModified = true
            require<SteppedTimePicker>(R.id.timeTo).hour = 0
            require<SteppedTimePicker>(R.id.timeTo).minute = 15
        }
        lockFromTo = false
        // The second pass reads the corrected pickers; the corrected values satisfy the checks, so
        // the recursion ends there.
        if (secondsModified) {
            handleFromToSeconds(null, null)
        } else {
            // Marks the change as coming from the editor, which lets displayEditor fade the
            // stretch handles in.
            lastTimeBlockChangedFromEditor = true
            presenter?.onTimeBlockChanged(fromSeconds, toSeconds, false, true, false)
        }
    }

    /**
     * The seven weekday views in the same index order as daysOfWeekNames.
     */
    private fun pickerDays(): List<TextView> = listOf(
        require<TextView>(R.id.pickerDay0),
        require<TextView>(R.id.pickerDay1),
        require<TextView>(R.id.pickerDay2),
        require<TextView>(R.id.pickerDay3),
        require<TextView>(R.id.pickerDay4),
        require<TextView>(R.id.pickerDay5),
        require<TextView>(R.id.pickerDay6)
    )

    /**
     * The dialog is tagged with its class name, which is how hideCopyDialog and setEnabled find it
     * again.
     */
    override fun displayCopyDialog(dayIndex: Int, exclaimDaysOfWeekIndices: Set<Int>) {
        CopyDialog.create(dayIndex, exclaimDaysOfWeekIndices).show(
                childFragmentManager, CopyDialog::class.java.name)
    }

    override fun hideCopyDialog() {
        (childFragmentManager.findFragmentByTag(
                CopyDialog::class.java.name) as? CopyDialog)?.dismiss()
    }

    /**
     * Builds the save/discard sheet with no parent and hands it to the main presenter to show;
     * each button only notifies the presenter.
     */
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

    /**
     * Enables or disables the copy dialog controls, every editor control and touch handling
     * together.
     */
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
        timeBlocksTouchController.enabled = value
    }

    /**
     * Fills the two fixed add-mode slots from the list in order: extra entries are ignored and
     * empty slots are hidden. The AddMode is stored as the editor button's tag, and displayEditor
     * reads it back to place the check mark.
     */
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
                    presenter?.onAddModeClicked(addMode, 0)
                }
                addModeView.editModeText.text = getString(addMode.modeKind.defaultResId)
                addModeView.editModeLayout.visibility = View.VISIBLE
                addModeView.editMode.tag = addMode
                addModeView.editMode.setOnClickListener {
                    presenter?.onEditorModeSelected(addMode)
                }
            } else {
                addModeView.addMode.visibility = View.GONE
                addModeView.editModeLayout.visibility = View.GONE
            }
        }
    }

    /**
     * Maps seconds to pixels inside the bar's inner height, which is minimumHeight minus padding.
     * With 2880 px, 08:00 (28800 s) maps to 960 px and one hour to 120 px. The height is clamped
     * so the block never goes past the bar's end. With a block, the view gets the block as its tag
     * and fresh layout params; without one, only the geometry changes, and layout is requested
     * only when that geometry actually changed.
     */
    private fun updateTimeBlockView(view: View, timeBlock: ScheduleEditContract.TimeBlock?,
                                    start: Int, duration: Int) {
        val barHeight = require<FrameLayout>(R.id.schedule).minimumHeight -
                require<FrameLayout>(R.id.schedule).paddingTop -
                require<FrameLayout>(R.id.schedule).paddingBottom
        // Adding 0.5 before toInt rounds non-negative values to the nearest pixel.
        val vStart = (start.toDouble() * barHeight / (24.0 * 60.0 * 60.0) + 0.5).toInt()
        val vDuration = minOf(
            barHeight,
            (duration.toDouble() * barHeight / (24.0 * 60.0 * 60.0) + 0.5).toInt() + vStart
        ) - vStart
        (view.background as ScheduleIntervalDrawableFactory.IntervalDrawable).setData(start, duration)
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

    /**
     * Puts a view back to the start and duration of the block in its tag, which undoes any
     * trimming done by displayEditor.
     */
    private fun restoreTimeBlockView(view: View) {
        val timeBlock = view.tag as ScheduleEditContract.TimeBlock
        updateTimeBlockView(view, null, timeBlock.startTime, timeBlock.duration)
    }

    /**
     * Creates and adds a block view whose colour follows the mode kind; kinds outside the three
     * listed get the STANDARD colour. A standard block can fade in from transparent when
     * animateStandard is set.
     */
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
        if (animateStandard && timeBlock.modeKind == ModeKind.STANDARD) {
            view.alpha = 0f
            view.runAfterFading(1f)
        }
        return view
    }

    /**
     * Rebuilds the whole bar and resets all editor and stretch references, because the views they
     * point to are removed.
     */
    override fun displayTimeBlocks(pickerIndex: Int, timeBlocks: List<ScheduleEditContract.TimeBlock>,
                                   defaultKind: ModeKind, scroll: Boolean) {
        editTimeBlock = null
        editTimeBlockView = null
        editFakeView = null
        editAffectedViews.clear()
        stretchView = null
        pickerDays().forEachIndexed {
            index, textView -> textView.isSelected = index == pickerIndex
        }
        // True when standard blocks were already showing; new standard views then appear without
        // fading, so the fade-in happens only on the first render.
        val animate = require<FrameLayout>(R.id.schedule).filterChildren { child: View ->
            (child.tag as? ScheduleEditContract.TimeBlock)?.modeKind == ModeKind.STANDARD
        }.isNotEmpty()
        // First remove all
        require<FrameLayout>(R.id.schedule).removeAllViews()
        // Gaps are filled with default-kind blocks with no ids. This assumes timeBlocks are
        // ordered by start: 8:00–10:00 and 12:00–13:00 give default 0–8, block, default 10–12,
        // block, default 13–24. A block that starts before lastEnd gets no filler in front of it.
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
        // View positions are known only after layout, so cross indents are computed just before
        // the next draw.
        postPreDraw(require<ScrollView>(R.id.scheduleScroll)) {
            updateCrossIndents()
        }
    }

    /**
     * Any visibility other than HIDDEN needs a block; with a null block nothing changes.
     */
    override fun setEditorVisibility(visibility: ScheduleEditContract.EditorVisibility, editTimeBlock: ScheduleEditContract.TimeBlock?, modeSelector: Boolean, disableScroll: Boolean) {
        when (visibility) {
            ScheduleEditContract.EditorVisibility.HIDDEN -> {
                hideEditor()
            }
            else -> {
                editTimeBlock?.let { displayEditor(visibility, it,
                        modeSelector, disableScroll) }
            }
        }
    }

    private fun displayEditorFlat() {
        this.editorBlockController.displayFlat()
    }

    /**
     * Shows the editor for a block: it reuses or replaces the edited view, trims or hides the
     * neighbours the block overlaps, syncs the pickers without reporting back, updates the mode
     * selector, and opens the editor flat or full, scrolled to the edge that changed.
     */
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
        // The drawable's colour depends on the mode kind, so the view is reused only when the kind
        // matches; otherwise it is removed and recreated.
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

        // Sorts every other block view by how it overlaps the edited block; n is read first, so a
        // fake view added during the loop sits past n and is not visited.
        var fakeDisplayed = false
        var i = 0
        val n = schedule.childCount
        while (i < n) {
            val view = schedule.getChildAt(i)
            if (view != editTimeBlockView && view != editFakeView) {
                val timeBlock = (view.tag as ScheduleEditContract.TimeBlock)
                val viewStartTime = timeBlock.startTime
                val viewEndTime = viewStartTime + timeBlock.duration
                // Neighbour lies fully inside the edited block and is hidden. For example, with an
                // edit of 10–14, a neighbour at 11–12 is hidden.
                if (viewStartTime >= startTime && viewEndTime <= endTime) {
                    editAffectedViews.add(view)
                    view.visibility = View.GONE
                } else if (viewStartTime < startTime && viewEndTime > endTime) {
                    editAffectedViews.add(view)
                    view.visibility = View.VISIBLE

                    updateTimeBlockView(view, null, viewStartTime, startTime - viewStartTime)

                    var editFakeViewValue = editFakeView
                    // An existing fake view is reused only if its mode kind matches this
                    // neighbour's.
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
                        // The fake block copies the split block's kind, ids and new flag, and
                        // covers the time from the edit's end to the neighbour's end.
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

        // Once no neighbour encloses the edited block, the tail view is no longer needed.
        val oldEditFakeView = editFakeView
        if (!fakeDisplayed && oldEditFakeView != null) {
            schedule.removeView(oldEditFakeView)
            editFakeView = null
        }

        // The pickers are synced with the lock held, so these writes are not reported as edits;
        // the earlier lock state is restored afterwards.
        val oldLock = lockFromTo
        lockFromTo = true
        val timeFromVal = timeFrom.hour * 60 * 60 + timeFrom.minute * 60
        val timeToVal = timeTo.hour * 60 * 60 + timeTo.minute * 60
        // Each picker is written only when it differs; the end is taken modulo 24 hours, so 86400
        // shows as 00:00.
        if (timeFromVal != editTimeBlock.startTime) {
            timeFrom.hour = editTimeBlock.startTime / 60 / 60 % 24
            timeFrom.minute = editTimeBlock.startTime / 60 % 60
        }
        if (timeToVal != editTimeBlock.startTime + editTimeBlock.duration) {
            timeTo.hour = (editTimeBlock.startTime + editTimeBlock.duration) / 60 / 60 % 24
            timeTo.minute = (editTimeBlock.startTime + editTimeBlock.duration) / 60 % 60
        }
        lockFromTo = oldLock

        // With the selector open, the arrow is flipped and only the visible slot whose AddMode
        // kind matches the block shows its check mark.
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

        // Pixel y of the block's start, or of its end when only the end moved: top padding plus
        // seconds times inner height over 86400. With padding 20 and inner height 2880, an end of
        // 14:00 (50400 s) gives 1700.
        val visibleTimeInDay: Int =
                schedule.paddingTop + ((if (timeBlockChangedFromEditor) endTime else startTime).toDouble() * (schedule.height - schedule.paddingTop - schedule.paddingBottom) / (60 * 60 * 24)).toInt()

        // disableScroll passes null, so displayFull opens the editor without moving the scroll
        // position.
        if (visibility == ScheduleEditContract.EditorVisibility.FULL) {
            editorBlockController.displayFull(if (disableScroll) null else visibleTimeInDay)
        } else {
            editorBlockController.displayFlat()
        }

        // For an existing block edited through the pickers, the handles are hidden at once so they
        // do not show at the old edges while the block moves.
        if (!editTimeBlock.new && lastTimeBlockChangedFromEditor) {
            val stretchHandlesAlpha = stretchUp.alpha
            stretchUp.alpha = 0f
            stretchDown.alpha = 0f
            editTimeBlockView.post {
                // Fade the stretch handles back in once the block has been laid out
                stretchUp.animate().alpha(stretchHandlesAlpha)
                stretchDown.animate().alpha(stretchHandlesAlpha)
            }
        }
    }

    /**
     * Drops editor references and slides the editor away; views in editAffectedViews are not
     * restored here.
     */
    private fun hideEditor() {
        editTimeBlock = null
        editFakeView = null
        editTimeBlockView = null
        editAffectedViews.clear()
        editorBlockController.hide()
    }

    /**
     * Finds the view for the stretch target: for a new block, the first child whose tag is marked
     * new; otherwise, the child whose tag equals the block. Its edges are stored for
     * onLayoutUpdated, and the handles are refreshed.
     */
    override fun setStretchTimeBlock(timeBlock: ScheduleEditContract.TimeBlock?) {
        stretchTimeBlock = timeBlock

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
            timeBlocksTouchController.lastStretchPos = Pair(it.getTop(), it.getBottom())
        } ?: run { timeBlocksTouchController.lastStretchPos = null }

        updateStretchIndicators()
    }

    /**
     * Centres the block's start in the viewport. With inner height 2880, the ratio is 2881/86400 ≈
     * 0.0333 px/s, so 08:00 lands at about 960 px, minus half the scroll view height.
     */
    override fun scrollToTimeBlock(timeBlock: ScheduleEditContract.TimeBlock) {
        val ratio = 1f * (schedule.height - schedule.paddingTop - schedule.paddingBottom + 1) / 60 / 24 / 60
        val y = ratio * timeBlock.startTime
        scheduleScroll.smoothScrollTo(0, (y - scheduleScroll.height / 2).toInt())
    }

    /**
     * The drawable receives the given seconds together with the current clock time formatted as a
     * short time; the text comes from Date(), not from seconds.
     */
    override fun displayTimeLine(seconds: Long) {
        val pair = seconds to requireContext().getShortTimeFormatter().format(Date())
        scheduleDetailDrawable.timeLinePair = pair
    }

    /**
     * Without a target, visible handles fade out. With one, a layout listener waits until the
     * target is still current and has a non-zero height, then fades the handles in, aligns them,
     * picks the no-internet icons or the pause icons by mode, and removes itself.
     */
    private fun updateStretchIndicators() {
        val timeBlock = stretchTimeBlock
        val curView = stretchView
        if (timeBlock == null || curView == null) {
            if (stretchUp.alpha > 0f) {
                stretchUp.runAfterFading(0f)
                stretchDown.runAfterFading(0f)
            }
        } else {
            curView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Checking curView == stretchView stops a listener left over from an older
                    // target from moving the handles of a newer one.
                    if (stretchUp != null && curView == stretchView && curView.height > 0) {
                        if (stretchUp.alpha < 1.0f && stretchView != null) {
                            stretchUp.runAfterFading(1f)
                            stretchDown.runAfterFading(1f)
                        }
                        locateStretchIndicators(curView)
                        stretchUp.background = ContextCompat.getDrawable(context!!,
                                if (timeBlock.modeKind == ModeKind.NO_INTERNET) R.drawable.ic_btn_stretch_up_no_internet else R.drawable.ic_btn_stretch_up_pause)
                        stretchDown.background = ContextCompat.getDrawable(context!!,
                                if (timeBlock.modeKind == ModeKind.NO_INTERNET) R.drawable.ic_btn_stretch_down_no_internet else R.drawable.ic_btn_stretch_down_pause)
                        curView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                }
            })
        }
    }

    override fun displayScheduleSavedAlert() {
        ScheduleSavedDialog.create(presenter).show(childFragmentManager, ScheduleSavedDialog::class.java.name)
    }

    /**
     * Aligns the handles with the view's top and bottom edges, offset by the schedule's top
     * padding; a null view leaves them where they are.
     */
    internal fun locateStretchIndicators(curView: View?) {
        if (curView != null) {
            stretchUp.y = curView.y - schedule.paddingTop
            stretchDown.y = (curView.y + curView.height) - schedule.paddingTop
        }
    }

    /**
     * Ratio of the smallest screen width to 360dp; with bumpUpEnabled false it is capped at 1. For
     * example, 411dp gives 1 and 320dp gives 0.889.
     */
    private fun smallScreenRatio(v: View, bumpUpEnabled: Boolean): Float {
        val context = v.resources
        val configuration = context.configuration
        val smallestScreenWidth = configuration.smallestScreenWidthDp
        val r = smallestScreenWidth / 360f
        return if (!bumpUpEnabled && r >= 1f) 1f else r
    }

    /**
     * Ref.ObjectRef lets the listener be given a holder for itself before it exists; the holder is
     * filled right after construction and the listener is then registered.
     */
    private fun postPreDraw(v: View, callback: () -> Unit) {
        val onPreDraw = Ref.ObjectRef<ViewTreeObserver.OnPreDrawListener?>()
        onPreDraw.element = PostPreDrawListener(v, Ref.BooleanRef(), onPreDraw, callback)
        v.viewTreeObserver.addOnPreDrawListener(onPreDraw.element)
    }

    /**
     * Runs [action] once the animation ends.
     */
    private fun ObjectAnimator.afterEnd(action: () -> Unit): ObjectAnimator {
        addListener(AfterEndListener(action))
        return this
    }

    /**
     * Moves the editor between HIDDEN, FLAT and FULL by animating editorLayout's translationY over
     * 150 ms. FULL uses 0, FLAT uses lastEditorHeight minus a quarter of the picker height, and
     * HIDDEN uses lastEditorHeight plus lastAddHeight. Each move starts only when the state
     * actually changes.
     */
    internal inner class EditorBlockController {
        val fragment = this@ScheduleEditFragment
        /**
         * The three heights start at -1 and are used as measured offsets by the animations.
         */
        var lastScrollHeight = -1
        var lastEditorHeight = -1
        var lastAddHeight = -1
        /**
         * Target content y to centre in the viewport; -1 means no target.
         */
        private var centerY = -1
        private val decelerateInterpolator = DecelerateInterpolator()
        private var currentVisibility = ScheduleEditContract.EditorVisibility.HIDDEN

        init {
            // Reads the fragment view with !!, so the controller must be built after the view
            // exists, as onViewCreated does.
            view!!.viewTreeObserver.addOnGlobalLayoutListener(EditorBlockLayoutListener(this))
        }

        /**
         * True while the editor is flat or full; startEditGesture uses it to decide whether to
         * hide the editor.
         */
        var display = false
        var initialized = false

        /**
         * Scrolls before animating, and only when a target is given; the expand click passes null,
         * which leaves the scroll position alone.
         */
        fun displayFull(centerY: Int?) {
            if (centerY != null) {
                this.centerY = centerY
                scrollToCenterY()
            }
            display = true
            if (currentVisibility != ScheduleEditContract.EditorVisibility.FULL) {
                currentVisibility = ScheduleEditContract.EditorVisibility.FULL
                headers.runAfterFading(1f)
                clickAreaForExpandEditor.visibility = View.GONE
                to.runAfterFading(0f)
                ValueAnimator.ofFloat(editorLayout.translationY, 0f).let {
                    it.interpolator = decelerateInterpolator
                    it.duration = 150
                    val spinnerStartY = spinners.translationY
                    val spinnerEndY = 0f
                    it.addUpdateListener(DisplayFullAnimatorListener(it, spinnerStartY, spinnerEndY, this))
                    it.start()
                }
            }
        }

        /**
         * Headers fade out even when the editor is already flat; only the slide and the other
         * fades depend on a state change.
         */
        fun displayFlat() {
            display = true
            headers.runAfterFading(0f)
            if (currentVisibility != ScheduleEditContract.EditorVisibility.FLAT) {
                currentVisibility = ScheduleEditContract.EditorVisibility.FLAT
                clickAreaForExpandEditor.visibility = View.VISIBLE
                to.runAfterFading(1f)
                ValueAnimator.ofFloat(editorLayout.translationY, lastEditorHeight.toFloat() - timeFrom.height / 4f).let {
                    it.interpolator = decelerateInterpolator
                    it.duration = 150
                    val spinnerStartY = spinners.translationY
                    val spinnerEndY = -headers.height.toFloat() - timeFrom.height / 2.8f
                    it.addUpdateListener(DisplayFlatAnimatorListener(it, spinnerStartY, spinnerEndY, this))
                    it.start()
                }
            }
        }

        /**
         * Forgets the scroll target, so a later displayFull(null) does not jump back to it.
         */
        fun hide() {
            centerY = -1
            display = false
            if (currentVisibility != ScheduleEditContract.EditorVisibility.HIDDEN) {
                currentVisibility = ScheduleEditContract.EditorVisibility.HIDDEN
                clickAreaForExpandEditor.visibility = View.GONE
                to.runAfterFading(0f)
                ValueAnimator.ofFloat(editorLayout.translationY, lastEditorHeight.toFloat() + lastAddHeight).let {
                    it.interpolator = decelerateInterpolator
                    it.duration = 150
                    it.addUpdateListener(HideAnimatorListener(it, this))
                    it.start()
                }
            }
        }

        /**
         * Centres centerY, clamped to the range from 0 to schedule height minus viewport height.
         * For example, centerY 1700, viewport 800 and schedule 2920 give 1300. The max with 0
         * comes last, so content shorter than the viewport scrolls to 0.
         */
        fun scrollToCenterY() {
            if (centerY >= 0) scheduleScroll.scrollY = Math.max(Math.min(centerY - scheduleScroll.height / 2, schedule.height - scheduleScroll.height), 0)
        }
    }

    // Handles drag and stretch gestures on time blocks and animates them back into place.
    inner class TimeBlocksTouchController {
        /**
         * Reference to the outer fragment from this controller.
         */
        val fragment = this@ScheduleEditFragment

        /**
         * Lowest and highest pixel y that the moving edge may reach, which keeps at least 15
         * minutes for both the block and its neighbour.
         */
        private var stretchBounds: Pair<Float, Float>? = null
        /**
         * Adjacent block whose shared edge follows the stretch, or null at the start or end of the
         * day.
         */
        private var stretchNeighborView: View? = null
        var currentView: View? = null
        /**
         * Auto-scroll begins within 60dp of a viewport edge and moves at most 10dp per 20 ms step.
         */
        private val distanceToEdgeWhenScrollBegins: Float = requireContext().dp(60f)
        private val maxScrollPerFrame: Float = requireContext().dp(10f)

        var enabled = false
        var stretching = false
        private var startY = -1f
        private var prevY = -1f
        /**
         * Finger movement since ACTION_DOWN, in pixels.
         */
        private var dY = 0f
        private var startViewY = -1f
        var dragging = false
        /**
         * Auto-scroll speed in pixels per second, with the sign flipped when scrolling down; it is
         * applied as a fling on ACTION_UP.
         */
        private var flingVelocity = 0
        private var startGestureTime = 0L
        private var stretchFromTop = false
        /**
         * Computed lazily from the schedule's inner height plus one and reset on each ACTION_DOWN,
         * so a changed layout is picked up. For example, 2881/86400 ≈ 0.0333 px per second, so 15
         * minutes is about 30 px.
         */
        private var pixelsPerSecond: Float? = null
            get() {
                if (field === null) {
                    field = (view!!.schedule.height - view!!.schedule.paddingTop - view!!.schedule.paddingBottom + 1) / 60f / 24f / 60f
                }
                return field
            }
        /**
         * Last top and bottom of the stretch view, reapplied by onLayoutUpdated.
         */
        var lastStretchPos: Pair<Int, Int>? = null
        var stretchStartPos = Pair(0f, 0f)
        var stretchNeighborStartPos = Pair(0f, 0f)
        private val gestureListener: GestureDetector.SimpleOnGestureListener

        private var scrollRunnable: Runnable? = null
        var gestureDetector: GestureDetectorCompat

        /**
         * Routes scheduleScroll touches to this controller and builds the gesture detector used
         * for taps and long presses.
         */
        init {
            scheduleScroll.setOnTouchListener(TimeBlocksTouchListener(this))
            enabled = true
            startY = -1f
            prevY = startY
            startViewY = startY
            stretchStartPos = Pair(0f, 0f)
            stretchNeighborStartPos = Pair(0f, 0f)
            gestureListener = TimeBlocksGestureListener(this)
            gestureDetector = GestureDetectorCompat(context, gestureListener)
        }

        /**
         * A layout pass recomputes top and bottom from the layout params, which undoes values set
         * directly during a gesture. Within 200 ms of a gesture starting, the last recorded edges
         * are put back, but only when the stored top is positive.
         */
        fun onLayoutUpdated() {
            stretchView?.let { stretchView ->
                if (lastStretchPos !== null) {
                    if (lastStretchPos!!.first > 0 && System.currentTimeMillis() - startGestureTime < 200) {
                        stretchView.top = lastStretchPos!!.first
                        stretchView.bottom = lastStretchPos!!.second
                    }
                }
            }
        }

        /**
         * Finds the block under the tap. A standard block cancels the editor; any other block asks
         * its drawable whether the point, converted to view-local content coordinates, hits the
         * delete area, and reports either a delete or a click. Returns true when a tagged interval
         * view was hit.
         */
        fun click(x: Float, y: Float): Boolean {
            val view = getViewOnY(y)
            val tag = view?.tag as? ScheduleEditContract.TimeBlock
            val drawable = view?.background as? ScheduleIntervalDrawableFactory.IntervalDrawable
            val consumed = if (view != null && tag !== null && drawable != null) {
                if (tag.modeKind == ModeKind.STANDARD) {
                    presenter?.onEditorCancelClicked()
                } else {
                    if (drawable.isDelete(x - view.left, (y + this@ScheduleEditFragment.view!!.scheduleScroll.scrollY - view.top))) {
                        presenter?.onTimeBlockDeleteClicked(tag)
                    } else {
                        presenter?.onTimeBlockClicked(tag)
                    }
                }
                true
            } else {
                false
            }
            return consumed
        }


        /**
         * Tests whether a touch grabs an edge of the stretch view. It needs x more than 36dp from
         * the right edge and y within 16dp of the top edge or 8dp of the bottom, in content
         * coordinates. Bounds keep 15 minutes on each side of the moved edge; with no neighbour,
         * the schedule padding limits the edge. When both edges are close, the bottom wins because
         * it is checked second.
         */
        private fun checkCanStretch(x: Float, y: Float): Boolean {
            var canStretch = false

            val scheduleView = view!!

            val stretchView = stretchView
            if (stretchView !== null) {
                lastStretchPos = Pair(stretchView.top, stretchView.bottom)

                // Moving the view to the end of the child list also makes getViewOnY, which picks
                // the last match, prefer it.
                stretchView.bringToFront()

                val closeToRight = scheduleView.width - x > context!!.dp(36f)
                val xClose = closeToRight
                val closeToTop = Math.abs(stretchView.y - y - view!!.scheduleScroll.scrollY) < context!!.dp(16f)
                val closeToBottom = Math.abs(stretchView.y + stretchView.height - y - view!!.scheduleScroll.scrollY) < context!!.dp(8f)

                if ((closeToTop) && xClose) {
                    stretchNeighborView = view!!.schedule.filterChildren { child -> child.tag is ScheduleEditContract.TimeBlock }
                            .filter { it.y < stretchView.y }.maxByOrNull { it.y }

                    val top = stretchNeighborView?.let { it.y + pixelsPerSecond!! * 15 * 60 }
                            ?: view!!.schedule.paddingTop.toFloat()
                    val bottom = stretchView.y + stretchView.height - pixelsPerSecond!! * 15 * 60

                    stretchBounds = Pair(top, bottom)

                    stretchFromTop = true

                    canStretch = true
                }

                if ((closeToBottom) && xClose) {
                    stretchNeighborView = view!!.schedule.filterChildren { child -> child.tag is ScheduleEditContract.TimeBlock }
                            .filter { it.y > stretchView.y }.minByOrNull { it.y }

                    val top = stretchView.y + pixelsPerSecond!! * 15 * 60
                    val bottom = stretchNeighborView?.let { it.y + it.height - pixelsPerSecond!! * 15 * 60 }
                            ?: view!!.schedule.height.toFloat() - view!!.schedule.paddingBottom

                    stretchBounds = Pair(top, bottom)

                    canStretch = true
                    stretchFromTop = false
                }

                // Start positions are recorded on every check, even when no stretch begins.
                stretchStartPos = Pair(stretchView.y, stretchView.bottom.toFloat())
                stretchNeighborView?.let { stretchNeighborStartPos = Pair(it.y, it.bottom.toFloat()) }

                if (!xClose || (!closeToTop && !closeToBottom))
                    canStretch = false
            }

            // A stretch needs a known stretch block; when it starts, the edit gesture begins at
            // once.
            stretching = canStretch && stretchTimeBlock !== null

            if (stretching && stretchTimeBlock !== null) startEditGesture(stretchTimeBlock!!)

            return stretching
        }

        /**
         * Starts a drag from the block under startY. Standard blocks are refused, and so is any
         * block other than the edited one unless the edited block is new. The stretch target is
         * cleared and the view is dimmed to 0.7, brought to the front and its start y recorded.
         */
        fun startDragging(): Boolean {
            val view = getViewOnY(startY)
            val tag = view?.tag as? ScheduleEditContract.TimeBlock ?: return false

            if (tag.modeKind == ModeKind.STANDARD
                    || ((editTimeBlock !== null) && (tag.ids != editTimeBlock!!.ids) && (!editTimeBlock!!.new))) {
                return false
            }

            stretchView = null
            stretchTimeBlock = null
            updateStretchIndicators()

            currentView = view
            currentView!!.runAfterFading(0.7f)
            startViewY = currentView!!.y
            currentView!!.bringToFront()

            dragging = true

            startEditGesture(tag)

            return true
        }

        /**
         * Records the gesture start time, which onLayoutUpdated uses for its 200 ms window.
         */
        private fun startEditGesture(timeBlock: ScheduleEditContract.TimeBlock) {
            startGestureTime = System.currentTimeMillis()

            //fade out the standard blocks
            view!!.schedule.filterChildren(StartEditGestureStandardFilter)
                    .forEach { it.runAfterFading(0.0f) }

            //an existing block hides the editor, a new one shows it flat
            if (!timeBlock.new && editorBlockController.display) {
                // While an existing block is edited with the editor open, the new-block view fades
                // out and is then removed from the schedule.
                view!!.schedule.filterChildren { child -> (child.tag as? ScheduleEditContract.TimeBlock)?.new == true }
                        .firstOrNull()?.let {
                            it.runAfterFading(0.0f) { view!!.schedule.removeView(it) }
                        }
                hideEditor()

            } else if (timeBlock.new) {
                displayEditorFlat()
            }

            //notify
            presenter?.onEditTimeBlockGestureStarted(timeBlock)
        }

        /**
         * Converts a viewport y to a content y and returns the last tagged child spanning it. At a
         * shared boundary, such as one block's bottom and the next block's top both at 960, the
         * later child wins.
         */
        private fun getViewOnY(y: Float): View? {
            val realY = y + view!!.scheduleScroll.scrollY
            val filter: (View) -> Boolean = { child -> child.top <= realY && child.bottom >= realY }
            return view!!.schedule.filterChildren { child -> child.tag is ScheduleEditContract.TimeBlock && filter(child) }
                    .lastOrNull()
        }

        /**
         * Both edge tests take content y and check whether it is within 60dp of the visible top or
         * bottom.
         */
        private fun isNearTopEdge(y: Float) =
                y - view!!.scheduleScroll.scrollY < distanceToEdgeWhenScrollBegins

        private fun isNearBottomEdge(y: Float) =
                view!!.scheduleScroll.height - (y - view!!.scheduleScroll.scrollY) < distanceToEdgeWhenScrollBegins


        /**
         * Cancels any pending auto-scroll and, when a direction is given, posts a new drag scroll;
         * null simply stops scrolling.
         */
        private fun assignScrollWhenDragRunnable(scrollToBottom: Boolean?) {
            if (scrollRunnable != null) {
                view!!.findViewById<ScrollView>(R.id.scheduleScroll).removeCallbacks(scrollRunnable)
                scrollRunnable = null
            }
            if (scrollToBottom != null) {
                scrollRunnable = ScrollWhenDragRunnable(scrollToBottom)
                view!!.findViewById<ScrollView>(R.id.scheduleScroll).post(scrollRunnable)
            }
        }

        /**
         * Stretch version of the scroll scheduler: same cancel-then-post rule, with the edge being
         * moved.
         */
        private fun assignScrollWhenStretchRunnable(scrollToBottom: Boolean?, top: Boolean) {
            if (scrollRunnable != null) {
                view!!.findViewById<ScrollView>(R.id.scheduleScroll).removeCallbacks(scrollRunnable)
                scrollRunnable = null
            }
            if (scrollToBottom != null) {
                scrollRunnable = ScrollWhenStretchRunnable(scrollToBottom, top)
                view!!.findViewById<ScrollView>(R.id.scheduleScroll).post(scrollRunnable)
            }
        }

        /**
         * Returns the current view's position if it does not overlap other blocks, otherwise
         * the closest free position directly below or above one of the other blocks.
         */
        private fun findNearestAppropriatedPosition(): Pair<Int, Int>? {
            val schedule = view!!.findViewById<FrameLayout>(R.id.schedule)
            val views = schedule.filterChildren(NonStandardTimeBlockFilter)
            // Other blocks as inclusive pixel ranges, y to y plus height minus 1.
            val blocks = views
                .filter { it != currentView }
                .map { Pair(it.y.toInt(), (it.y + it.height - 1).toInt()) }
            return if (currentView != null) {
                // Candidate slots are the spot just below each block and just above each block;
                // the one needing the smallest move of the start, or of the end for spots above,
                // wins, and null comes back when none fits.
                val position = Pair(currentView!!.y.toInt(), (currentView!!.y + currentView!!.height).toInt())
                if (isPositionAppropriated(blocks, position)) {
                    position
                } else {
                    listOf(
                        // right below another block
                        blocks.map { Pair(it.second + 1, it.second + 1 + currentView!!.height - 1) }
                            .filter { isPositionAppropriated(blocks, it) }
                            .map { Pair(abs(it.first - position.first), it) }
                            .minByOrNull { it.first },
                        // right above another block
                        blocks.map { Pair(it.first - currentView!!.height, it.first - 1) }
                            .filter { isPositionAppropriated(blocks, it) }
                            .map { Pair(abs(it.second - position.second), it) }
                            .minByOrNull { it.first }
                    ).filter { it != null }
                        .minByOrNull { it!!.first }
                        ?.second
                }
            } else {
                null
            }
        }

        /**
         * A position fits when neither of its ends lies inside any block and no block end lies
         * inside it, which covers containment both ways, and when it stays within the schedule
         * padding give or take 1 px. For example, with a block at [100,199], [150,260] is rejected
         * and [200,299] is accepted.
         */
        private fun isPositionAppropriated(blocks: List<Pair<Int, Int>>, position: Pair<Int, Int>): Boolean {
            return blocks.map { IntRange(it.first, it.second) }
                .none { it.contains(position.first) || it.contains(position.second) } &&
                    blocks.none {
                        IntRange(position.first, position.second).contains(it.first) ||
                                IntRange(position.first, position.second).contains(it.second)
                    } &&
                    position.first >= view!!.findViewById<FrameLayout>(R.id.schedule).paddingTop - 1 &&
                    position.second <= view!!.findViewById<FrameLayout>(R.id.schedule).height -
                    view!!.findViewById<FrameLayout>(R.id.schedule).paddingBottom + 1
        }

        /**
         * Snaps both values to the pixel height of 15 minutes. For example, 2881/96 ≈ 30.01 px, so
         * 965 becomes 32 * 30.01 ≈ 960.3.
         */
        private fun samplePosition(position: Pair<Int, Int>): Pair<Float, Float> {
            val schedule = view!!.findViewById<FrameLayout>(R.id.schedule)
            // pixel height of a 15-minute step
            val base = (schedule.height - schedule.paddingTop - schedule.paddingBottom + 1) / 60f / 24f * 15f
            return Pair(sample(position.first, base), sample(position.second, base))
        }

        /**
         * Rounds to the nearest multiple of base: sample(1000, 900) is 900 and sample(1400, 900)
         * is 1800.
         */
        fun sample(value: Int, base: Float): Float = (value / base).roundToInt() * base

        /**
         * Turns a view's current y and height into times snapped to 900 s, then updates its label
         * and the pickers. For example, 960 px from the top at 0.0333 px/s gives 28800 s (08:00),
         * and a height of 120 px gives one hour, ending at 09:00. Views with zero height are
         * skipped.
         */
        private fun updateTextOnTimeBlockView(view: View?) {
            view?.let {
                val schedule = this@ScheduleEditFragment.view!!.findViewById<FrameLayout>(R.id.schedule)
                val position = Pair(it.y.toInt() - schedule.paddingTop, it.height)
                val drawable = it.background as ScheduleIntervalDrawableFactory.IntervalDrawable
                // seconds, snapped to 15 minutes
                val from = sample((position.first.toFloat() / pixelsPerSecond!!).toInt(), 900f).roundToInt()
                val duration = sample((position.second.toFloat() / pixelsPerSecond!!).toInt(), 900f).roundToInt()
                val toHoursMinutes = { seconds: Int -> Pair(seconds / 3600, seconds % 3600 / 60) }
                if (it.height > 0) {
                    drawable.setData(from, duration)
                    updateTimeSelectorsValues(toHoursMinutes(from), toHoursMinutes(from + duration))
                }
            }
        }

        /**
         * The sampled pair holds the start pixel and the height, so the end time is the snapped
         * duration plus from. Clearing lastTimeBlockChangedFromEditor marks the change as a
         * gesture before it is reported.
         */
        fun dragAndDropFullComplete() {
            if (currentView?.tag as? ScheduleEditContract.TimeBlock != null) {
                val schedule = view!!.findViewById<FrameLayout>(R.id.schedule)
                val position = samplePosition(Pair(currentView!!.y.toInt() - schedule.paddingTop, currentView!!.height))
                val from = sample((position.first / pixelsPerSecond!!).toInt(), 900f).roundToInt()
                val to = sample((position.second / pixelsPerSecond!!).toInt() + from, 900f).roundToInt()
                lastTimeBlockChangedFromEditor = false
                presenter?.onTimeBlockChanged(from, to, true, false, false)
            }
            dragging = false
            updateTextOnTimeBlockView(currentView)
        }

        /**
         * Same conversion as the drag completion, applied to the stretched view; it runs after the
         * edge has snapped.
         */
        fun stretchFullComplete() {
            if (stretchView?.tag is ScheduleEditContract.TimeBlock) {
                val pair = samplePosition(
                    Pair(
                        stretchView!!.y.toInt() -
                                requireView().findViewById<FrameLayout>(R.id.schedule).paddingTop,
                        stretchView!!.height
                    )
                )
                // Times are snapped to 15-minute (900 s) steps
                val startTime = sample((pair.first / pixelsPerSecond!!).toInt(), 900f).roundToInt()
                val endTime =
                    sample((pair.second / pixelsPerSecond!!).toInt() + startTime, 900f).roundToInt()

                lastTimeBlockChangedFromEditor = false
                presenter?.onTimeBlockChanged(startTime, endTime, true, false, true)
            }
            stretching = false
            updateTextOnTimeBlockView(stretchView)
        }

        private fun animatePositionChangeAfterGestureEnd(
            view: View,
            property: String,
            start: Float,
            end: Float,
            duration: Long,
            afterEndAction: (() -> Unit)? = null,
            onAnimationUpdateAction: ((animation: ValueAnimator) -> Unit)? = null
        ) {
            // property names an animatable View property such as "y", "top" or "bottom"; the end
            // and update callbacks are passed to listener objects together with the duration.
            val anim = ObjectAnimator.ofFloat(view, property, start, end)
            anim.duration = duration
            anim.interpolator = DecelerateInterpolator()
            anim.afterEnd(StretchEndAction(this, duration, afterEndAction, onAnimationUpdateAction ?: {}))
            anim.addUpdateListener(StretchUpdateListener(anim, this, duration, afterEndAction, onAnimationUpdateAction ?: {}))
            anim.start()
        }

        /**
         * Moves one edge of the stretch view. Moving the top pins the bottom at its start value,
         * and moving the bottom leaves the top alone. The neighbour's shared edge follows but
         * never past its original position (min for the top case, max for the bottom case), so the
         * neighbour can only shrink.
         */
        private fun setNewPositionWhenStretch(value: Float, top: Boolean) {
            stretchView?.let {
                if (top) {
                    it.top = value.toInt()
                    it.bottom = stretchStartPos.second.toInt()
                    stretchNeighborView?.let { neighbor ->
                        neighbor.bottom = min(value, stretchNeighborStartPos.second).toInt()
                        updateTextOnTimeBlockView(neighbor)
                    }
                } else {
                    it.bottom = value.toInt()
                    stretchNeighborView?.let { neighbor ->
                        neighbor.top = max(value, stretchNeighborStartPos.first).toInt()
                        updateTextOnTimeBlockView(neighbor)
                    }
                }
            }
        }

        fun scrollViewTouchEventHandler(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                // State resets only when no drag or stretch is running; the stretch check still
                // runs on every down.
                MotionEvent.ACTION_DOWN -> {
                    if (!dragging && !stretching) {
                        pixelsPerSecond = null
                        startY = event.y
                        dragging = false
                        stretching = false
                        currentView = null
                    }
                    checkCanStretch(event.x, event.y)
                }
                MotionEvent.ACTION_MOVE -> {
                    // Rows of content keep sliding under the finger, so dY is measured from the
                    // down position and is not an increment.
                    dY = event.y.toInt() - startY
                    var handled = true
                    if (currentView != null && dragging) {
                        // Keeps the dragged view within the schedule padding, between paddingTop
                        // and height minus paddingBottom minus the view's height.
                        val maxTop =
                            requireView().findViewById<FrameLayout>(R.id.schedule).height -
                                    requireView().findViewById<FrameLayout>(R.id.schedule).paddingBottom - currentView!!.height
                        currentView!!.y =
                            min(
                                maxTop.toFloat(),
                                max(
                                    startViewY + dY,
                                    requireView().findViewById<FrameLayout>(R.id.schedule).paddingTop.toFloat()
                                )
                            )
                        stretchView?.let { view -> locateStretchIndicators(view) }
                        // Blocks shorter than 90% of the viewport trigger auto-scroll by their own
                        // edges. Taller blocks use the finger position, since their edges may
                        // never come into view.
                        val positionRange =
                            if (currentView!!.height.toFloat() < requireView().findViewById<ScrollView>(
                                    R.id.scheduleScroll
                                ).height * 0.9f
                            ) {
                                Pair(currentView!!.y, currentView!!.y + currentView!!.height)
                            } else {
                                Pair(
                                    event.y + requireView().findViewById<ScrollView>(R.id.scheduleScroll).scrollY,
                                    event.y + requireView().findViewById<ScrollView>(R.id.scheduleScroll).scrollY
                                )
                            }
                        // Auto-scroll runs only while the finger moves towards that edge; moving
                        // away passes null, which stops it.
                        if (isNearTopEdge(positionRange.first)) {
                            val scrollUp = event.y.toInt() - prevY < 0
                            assignScrollWhenDragRunnable(if (scrollUp) false else null)
                        } else if (isNearBottomEdge(positionRange.second)) {
                            val scrollDown = event.y.toInt() - prevY > 0
                            assignScrollWhenDragRunnable(if (scrollDown) true else null)
                        }
                        updateCrossIndents()
                        updateTextOnTimeBlockView(currentView)
                    } else if (stretching && stretchBounds != null && stretchView != null) {
                        // The moving edge follows the finger and is clamped to the bounds. For
                        // example, a start top of 960, dY -50 and bounds (400, 1050) give 910.
                        if (stretchFromTop) {
                            setNewPositionWhenStretch(
                                max(
                                    stretchBounds!!.first,
                                    min(stretchStartPos.first + dY, stretchBounds!!.second)
                                ),
                                true
                            )
                            if (isNearTopEdge(stretchView!!.y))
                                assignScrollWhenStretchRunnable(if (event.y.toInt() - prevY < 0) false else null, true)
                            else if (isNearBottomEdge(stretchView!!.y))
                                assignScrollWhenStretchRunnable(if (event.y.toInt() - prevY > 0) true else null, true)
                        } else {
                            setNewPositionWhenStretch(
                                max(
                                    stretchBounds!!.first,
                                    min(stretchStartPos.second + dY, stretchBounds!!.second)
                                ),
                                false
                            )
                            if (isNearTopEdge(stretchView!!.y + stretchView!!.height))
                                assignScrollWhenStretchRunnable(if (event.y.toInt() - prevY < 0) false else null, false)
                            else if (isNearBottomEdge(stretchView!!.y + stretchView!!.height))
                                assignScrollWhenStretchRunnable(if (event.y.toInt() - prevY > 0) true else null, false)
                        }
                        lastStretchPos = Pair(stretchView!!.top, stretchView!!.bottom)
                        updateTextOnTimeBlockView(stretchView)
                        locateStretchIndicators(stretchView!!)
                    } else handled = false
                    // prevY gives the direction of the next move.
                    prevY = event.y
                    // Reports whether the move was used by a drag or stretch; down and up events
                    // return false below.
                    return handled
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Continues any auto-scroll as a fling; with no auto-scroll the velocity is 0.
                    requireView().findViewById<ScrollView>(R.id.scheduleScroll).fling(-flingVelocity)
                    flingVelocity = 0
                    assignScrollWhenDragRunnable(null)
                    if (stretching && stretchView != null) {
                        // Snaps the stretched edges to the 15-minute pixel grid before animating
                        // to it.
                        val pair = samplePosition(Pair(stretchView!!.top, stretchView!!.bottom))
                        if (stretchFromTop) {
                            // Duration grows with distance at 20 ms per maxScrollPerFrame pixels.
                            // For example, 15 px with a 30 px step gives 10 ms.
                            val time = abs((stretchView!!.top - pair.first) / maxScrollPerFrame) * 20
                            val updateAction: (ValueAnimator) -> Unit = {
                                updateTextOnTimeBlockView(stretchView)
                                stretchView?.let { view -> locateStretchIndicators(view) }
                            }
                            animatePositionChangeAfterGestureEnd(
                                stretchView!!,
                                "top",
                                stretchView!!.top.toFloat(),
                                pair.first,
                                duration = time.toLong(),
                                afterEndAction = { stretchFullComplete() },
                                onAnimationUpdateAction = updateAction
                            )
                            // The neighbour's shared edge animates over the same range and time,
                            // so the two views stay joined.
                            stretchNeighborView?.let { neighbor ->
                                val neighborUpdateListener: (ValueAnimator) -> Unit = {
                                    updateTextOnTimeBlockView(neighbor)
                                }
                                animatePositionChangeAfterGestureEnd(
                                    neighbor,
                                    "bottom",
                                    stretchView!!.top.toFloat(),
                                    pair.first,
                                    duration = time.toLong(),
                                    onAnimationUpdateAction = neighborUpdateListener
                                )
                            }

                        } else {
                            val time =
                                abs((stretchView!!.bottom - pair.second) / maxScrollPerFrame) * 20
                            val updateAction: (ValueAnimator) -> Unit = {
                                updateTextOnTimeBlockView(stretchView)
                                stretchView?.let { view -> locateStretchIndicators(view) }
                            }
                            animatePositionChangeAfterGestureEnd(
                                stretchView!!,
                                "bottom",
                                stretchView!!.bottom.toFloat(),
                                pair.second,
                                duration = time.toLong(),
                                afterEndAction = { stretchFullComplete() },
                                onAnimationUpdateAction = updateAction
                            )
                            stretchNeighborView?.let { neighbor ->
                                val neighborUpdateListener: (ValueAnimator) -> Unit = {
                                    updateTextOnTimeBlockView(neighbor)
                                }
                                animatePositionChangeAfterGestureEnd(
                                    neighbor,
                                    "top",
                                    stretchView!!.bottom.toFloat(),
                                    pair.second,
                                    duration = time.toLong(),
                                    onAnimationUpdateAction = neighborUpdateListener
                                )
                            }
                        }
                    }
                    // A drag restores full opacity and slides the block to the nearest free slot
                    // snapped to 15 minutes; if no slot fits, nothing is animated.
                    if (dragging && currentView != null) {
                        currentView!!.runAfterFading(1f)
                        findNearestAppropriatedPosition()?.also {
                            val pair = samplePosition(it)
                            animatePositionChangeAfterGestureEnd(
                                currentView!!,
                                "y",
                                currentView!!.y,
                                pair.first,
                                duration = (abs((currentView!!.y - pair.first) / maxScrollPerFrame) * 20).toLong(),
                                afterEndAction = ScrollViewDragAndDropComplete(this),
                                onAnimationUpdateAction = {
                                    updateCrossIndents()
                                    updateTextOnTimeBlockView(currentView)
                                }
                            )
                        }
                    }
                }
                else -> return false
            }

            return false
        }

        // Scrolls the schedule while a block is dragged near an edge, re-posting itself every 20 ms
        // until the scroll view reaches its end.
        private inner class ScrollWhenDragRunnable(val scrollToBottom: Boolean) : Runnable {
            override fun run() {
                // Stops as soon as the drag ends or the view is gone.
                if (currentView == null || !dragging) {
                    return
                }
                var prevYIncludingScroll = prevY
                val timeBlockHeight = currentView!!.height.toFloat()
                // For blocks shorter than 90% of the viewport, the edge that leads the move,
                // measured against the viewport, replaces the finger position.
                if (timeBlockHeight < 0.9f * scheduleScroll.height) {
                    prevYIncludingScroll = -scheduleScroll.scrollY + (if (scrollToBottom) currentView!!.y + currentView!!.height
                        else currentView!!.y)
                }
                // Normalised so 0 is the threshold line and 1 is the viewport edge. For example,
                // with a 180 px threshold, an 800 px viewport and a bottom edge at 750: (750 -
                // 620) / 180 = 0.72, so the step is 0.72 * maxScrollPerFrame.
                var scrollDistance =
                    if (scrollToBottom) prevYIncludingScroll - (scheduleScroll.height - distanceToEdgeWhenScrollBegins)
                    else distanceToEdgeWhenScrollBegins - prevYIncludingScroll

                scrollDistance /= distanceToEdgeWhenScrollBegins
                if (scrollDistance >= 0) {
                    val dy = maxScrollPerFrame * scrollDistance
                    // The step is taken every 20 ms, so 50 steps make one second; the velocity is
                    // negative when scrolling down because ACTION_UP flings with -flingVelocity.
                    flingVelocity = (50 * maxScrollPerFrame * scrollDistance).toInt()
                    var scrollableScroll: Boolean
                    if (scrollToBottom) {
                        flingVelocity = -flingVelocity
                        scheduleScroll.scrollY = min(scheduleScroll.scrollY + dy.toInt(), schedule.height)
                        // The end is reached when scrollY equals content height minus viewport
                        // height; the block then stops moving and no new step is posted.
                        scrollableScroll = scheduleScroll.scrollY == schedule.height - scheduleScroll.height
                        if (!scrollableScroll) {
                            val deltaY = currentView!!.y
                            // The block moves with the scroll, and startViewY shifts by the same
                            // amount, so the next ACTION_MOVE, which computes y as startViewY plus
                            // dY, keeps the block under the finger.
                            currentView!!.y =
                                min(currentView!!.y + dy, schedule.height.toFloat() - schedule.paddingBottom - currentView!!.height)
                            val deltaYToScrollUnchanged = currentView!!.y - deltaY
                            startViewY += deltaYToScrollUnchanged
                        }
                    } else {
                        scheduleScroll.scrollY = max(scheduleScroll.scrollY - dy.toInt(), 0)
                        scrollableScroll = scheduleScroll.scrollY == 0
                        if (!scrollableScroll) {
                            val deltaY = currentView!!.y
                            currentView!!.y = max(currentView!!.y - dy, schedule.paddingTop.toFloat())
                            val deltaYToScrollUnchanged = deltaY - currentView!!.y
                            startViewY -= deltaYToScrollUnchanged
                        }
                    }

                    // Each step posts a fresh runnable and stores it in scrollRunnable, so the
                    // assign methods can still cancel it.
                    if (!scrollableScroll) {
                        scrollRunnable = ScrollWhenDragRunnable(scrollToBottom)
                        scheduleScroll.postDelayed(scrollRunnable, 20)
                        updateTextOnTimeBlockView(currentView)
                    }
                }

                stretchView?.let { locateStretchIndicators(it) }
            }
        }

        /**
         * Auto-scrolls while an edge is stretched near a viewport edge, pushing that edge along
         * with the scroll until it hits its bound or scrolling reaches an end, and posting itself
         * again every 20 ms.
         */
        private inner class ScrollWhenStretchRunnable(
                val scrollToBottom: Boolean, val top: Boolean) : Runnable {

            override fun run() {

                // Stops once the stretch ends or its target or bounds are gone.
                if (stretchView == null || !stretching || stretchBounds == null) return

                // Position of the moving edge relative to the viewport top.
                val bottomOrTopDistanceToScrollEdge = if (top)
                    stretchView!!.y - view!!.findViewById<ScrollView>(R.id.scheduleScroll).scrollY
                else
                    stretchView!!.y + stretchView!!.height - view!!.findViewById<ScrollView>(R.id.scheduleScroll).scrollY

                // Same normalisation as the drag: 0 at the threshold line and 1 at the viewport
                // edge.
                val dif: Float = if (scrollToBottom)
                    bottomOrTopDistanceToScrollEdge - (view!!.findViewById<ScrollView>(R.id.scheduleScroll).height - distanceToEdgeWhenScrollBegins)
                else
                    distanceToEdgeWhenScrollBegins - bottomOrTopDistanceToScrollEdge

                val mul = dif / distanceToEdgeWhenScrollBegins
                var canScrollVertically = true

                if (mul >= 0) {
                    val scrollDistance = maxScrollPerFrame * mul

                    val boundsBefore = Pair(stretchView!!.y, stretchView!!.y + stretchView!!.height)
                    // speed in pixels per second: the runnable is posted again every 20 ms
                    flingVelocity =  (50 * maxScrollPerFrame * mul).toInt()
                    if (scrollToBottom) {
                        flingVelocity = -flingVelocity
                        view!!.findViewById<ScrollView>(R.id.scheduleScroll).scrollY = min(
                                view!!.findViewById<ScrollView>(R.id.scheduleScroll).scrollY + scrollDistance.toInt(),
                                view!!.findViewById<FrameLayout>(R.id.schedule).height
                        )
                        if (top) {

                            // The edge moves by the scroll step, clamped to its bound; reaching
                            // the bound stops further steps.
                            setNewPositionWhenStretch(min(stretchView!!.top + scrollDistance, stretchBounds!!.second), true)

                            if (stretchView!!.top == stretchBounds!!.second.toInt()) {
                                canScrollVertically = false
                            }
                            // stretchStartPos shifts by the same amount, so the next ACTION_MOVE,
                            // which computes start plus dY, continues from where the edge now is.
                            val delta = stretchView!!.top - boundsBefore.first
                            stretchStartPos = stretchStartPos.copy(first = stretchStartPos.first + delta)
                        } else {

                            setNewPositionWhenStretch(min(stretchView!!.bottom + scrollDistance, stretchBounds!!.second), false)

                            if (stretchView!!.bottom == stretchBounds!!.second.toInt()) {
                                canScrollVertically = false
                            }
                            //обновляем координаты начала, для этого нам надо понять, насколько растянулось окно
                            val delta = stretchView!!.bottom - boundsBefore.second
                            stretchStartPos = stretchStartPos.copy(second = stretchStartPos.second + delta)
                        }
                    } else {
                        view!!.findViewById<ScrollView>(R.id.scheduleScroll).scrollY = min(
                                view!!.findViewById<ScrollView>(R.id.scheduleScroll).scrollY - scrollDistance.toInt(),
                                view!!.findViewById<FrameLayout>(R.id.schedule).height
                        )
                        if (top) {
                            setNewPositionWhenStretch(max(stretchView!!.top - scrollDistance, stretchBounds!!.first), true)

                            if (stretchView!!.top == stretchBounds!!.first.toInt()) {
                                canScrollVertically =
                                        false
                            }
                            val delta = stretchView!!.top - boundsBefore.first
                            stretchStartPos = stretchStartPos.copy(first = stretchStartPos.first + delta)
                        } else {
                            setNewPositionWhenStretch(max(stretchView!!.bottom - scrollDistance, stretchBounds!!.first), false)

                            if (stretchView!!.bottom == stretchBounds!!.first.toInt()) {
                                canScrollVertically = false
                            }

                            //обновляем координаты начала, для этого нам надо понять, насколько растянулось окно
                            val delta = stretchView!!.bottom - boundsBefore.second
                            stretchStartPos = stretchStartPos.copy(second = stretchStartPos.second + delta)
                        }
                    }

                    // Scrolling also stops at the top or bottom of the content.
                    canScrollVertically = canScrollVertically &&
                            view!!.findViewById<ScrollView>(R.id.scheduleScroll).scrollY != 0
                            && view!!.findViewById<ScrollView>(R.id.scheduleScroll).scrollY !=
                            view!!.findViewById<FrameLayout>(R.id.schedule).height -
                            view!!.findViewById<ScrollView>(R.id.scheduleScroll).height

                    if (canScrollVertically) {
                        scrollRunnable = ScrollWhenStretchRunnable(scrollToBottom, top)

                        view!!.findViewById<ScrollView>(R.id.scheduleScroll).postDelayed(scrollRunnable, 20)
                        // Labels of both the stretched block and its neighbour follow each step.
                        updateTextOnTimeBlockView(stretchView)
                        if (stretchNeighborView != null) {
                            updateTextOnTimeBlockView(stretchNeighborView!!)
                        }
                    }
                }

                // Handles are realigned after every run, including the last one.
                locateStretchIndicators(stretchView!!)
            }
        }
    }

    /**
     * The three views of one editor mode slot: the button, its check mark and its container.
     */
    private data class ModeView(
            val editMode: View,
            val editModeCheck: View,
            val editModeLayout: View
    )

    /**
     * Copy dialog built from a custom layout; its buttons have no click listener when built, and
     * the show listener set in onCreateDialog receives the dialog, the day and the marked days.
     */
    class CopyDialog : DialogFragment() {

        companion object {
            private const val KEY_DAY_OF_WEEK_INDEX = "dayOfWeekIndex"
            private const val KEY_EXCLAIM_DAYS_OF_WEEK_INDICES = "exclaimDaysOfWeekIndices"

            /**
             * The set goes into the arguments as an int array and comes back as a set in
             * onCreateDialog.
             */
            fun create(dayOfWeekIndex: Int, exclaimDaysOfWeekIndices: Set<Int>): CopyDialog {
                return CopyDialog().apply {
                    arguments = Bundle().apply {
                        putInt(KEY_DAY_OF_WEEK_INDEX, dayOfWeekIndex)
                        putIntArray(KEY_EXCLAIM_DAYS_OF_WEEK_INDICES, exclaimDaysOfWeekIndices.toIntArray())
                    }
                }
            }
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val day = requireArguments().getInt(KEY_DAY_OF_WEEK_INDEX)
            // Arguments always come from create; a dialog made any other way throws here.
            val checkedFlags =
                    requireArguments().getIntArray(KEY_EXCLAIM_DAYS_OF_WEEK_INDICES)!!.toSet()

            return AlertDialog.Builder(requireActivity(), R.style.Dialog)
                    .setView(R.layout.dialog_schedule_copy)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, null)
                    .create()
                    .also { dialog ->
                        dialog.setOnShowListener(CopyDialogShowListener(this, dialog, day, checkedFlags))
                    }
        }

        /**
         * Does nothing until the dialog exists; while disabled, touching outside does not cancel
         * it either.
         */
        fun setControlsEnabled(enabled: Boolean) {
            if (dialog != null) {
                (dialog as AlertDialog).let { dialog ->
                    (listOf(
                            com.contentwatch.ghoti.cp2.parent.R.id.pickerDay0,
                            com.contentwatch.ghoti.cp2.parent.R.id.pickerDay1,
                            com.contentwatch.ghoti.cp2.parent.R.id.pickerDay2,
                            com.contentwatch.ghoti.cp2.parent.R.id.pickerDay3,
                            com.contentwatch.ghoti.cp2.parent.R.id.pickerDay4,
                            com.contentwatch.ghoti.cp2.parent.R.id.pickerDay5)
                            .map { dialog.findViewById<View>(it) } + dialog.getButton(DialogInterface.BUTTON_POSITIVE) + dialog.getButton(DialogInterface.BUTTON_NEGATIVE))
                            .forEach { it?.isEnabled = enabled }
                    dialog.setCanceledOnTouchOutside(enabled)
                }
            }
        }
    }

    /**
     * Simple confirmation dialog; the presenter is handed over by create and kept in a field.
     */
    class ScheduleSavedDialog : DialogFragment() {

        private var presenter: ScheduleEditContract.Presenter? = null

        companion object {

            fun create(presenter: ScheduleEditContract.Presenter?): ScheduleSavedDialog {
                return ScheduleSavedDialog().apply {
                    this.presenter = presenter
                }
            }
        }

        /**
         * Title, message and an OK button with no listener, so OK simply dismisses the dialog.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

            return AlertDialog.Builder(requireActivity())
                    .setTitle(R.string.schedule_saved)
                    .setMessage(R.string.schedule_cant_take_effect)
                    .setPositiveButton(R.string.ok, null)
                    .create()
        }
    }
}
