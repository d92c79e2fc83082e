package com.obtavan.netnanny.screens.scheduleedit

import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import com.obtavan.netnanny.screens.PresenterInjector
import com.obtavan.netnanny.screens.ScheduleDrawable
import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.screens.filterChildren
import com.obtavan.netnanny.screens.localeForFormatter
import com.obtavan.netnanny.screens.scheduleedit.ScheduleEditContract.TimeBlock
import com.obtavan.netnanny.screens.scheduleedit.ScheduleIntervalDrawableFactory.IntervalDrawable
import kotlinx.android.synthetic.main.fragment_schedule_edit.*
import ru.escapetech.zift.parent.R
import java.text.SimpleDateFormat
import java.util.Calendar

class ScheduleEditFragment :
    BaseFragment<ScheduleEditContract.Presenter>(),
    ScheduleEditContract.View {

    private lateinit var daysOfWeekNames: List<Pair<String, String>>
    private lateinit var scheduleDetailDrawable: ScheduleDetailDrawable
    private var scheduleIntervalDrawableFactory: ScheduleIntervalDrawableFactory? = null
    private var editTimeBlock: TimeBlock? = null
    private var editTimeBlockView: View? = null
    private val editAffectedViews: MutableSet<View> = mutableSetOf()
    private var editFakeView: View? = null
    private var scheduleDrawable: ScheduleDrawable? = null
    internal var stretchView: View? = null
    private var stretchTimeBlock: TimeBlock? = null
    private var lastTimeBlockChangedFromEditor = false
    private var lockFromTo = false
    private lateinit var editorBlockController: EditorBlockController
    private lateinit var timeBlocksTouchController: TimeBlocksTouchController
    private val filterAllNonStandardTimeBlockView: (View) -> Boolean = { it.background is IntervalDrawable }

    override val layoutResource: Int
        get() = R.layout.fragment_schedule_edit
    override val lightStatusBar = true

    override fun askPresenter() {
        PresenterInjector.instance.injectPresenter(
            this,
            (requireArguments().getString("EXTRA_STRING") to
            requireArguments().getInt("EXTRA_INT")))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        customActionBar.setOnLeftClicked { presenter?.onBackPressed() }
        customActionBar.setOnRightClicked { presenter?.onCopyScheduleClicked() }
        val dateFormat = SimpleDateFormat("EEE", localeForFormatter)
        val fullDateFormat = SimpleDateFormat("EEEE", localeForFormatter)
        val calendar = Calendar.getInstance()
        // Calendar.DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so index 0 of the list is Sunday
        // whatever the locale's first day is; each pair is short and full name.
        daysOfWeekNames = listOf(1, 2, 3, 4, 5, 6, 7).map {
            calendar.set(Calendar.DAY_OF_WEEK, it)
            dateFormat.format(calendar.time) to fullDateFormat.format(calendar.time)
        }
        daysOfWeek.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Layout callbacks can still arrive after the view is destroyed, when the
                // synthetic view lookups would fail.
                if (this@ScheduleEditFragment.view == null) {
                    return
                }
                // Makes the row as tall as its first cell is wide, giving square day cells; the
                // height check stops requestLayout from firing again on every layout pass.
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
                // Integer division runs first: with a width of 1000, stretchUp is centred at 750
                // and stretchDown at 666.
                stretchUp.x = (view.width / 4 * 3 - stretchUp.width / 2).toFloat()
                stretchDown.x = (view.width / 3 * 2 - stretchDown.width / 2).toFloat()
            }
        })
        // The list index i is passed to the presenter, so the picker views must come in the same
        // Sunday-first order as daysOfWeekNames.
        pickerDays().forEachIndexed { i, view ->
            view.text = daysOfWeekNames[i].first
            view.setOnClickListener { presenter?.onDayOfWeekClicked(i) }
        }
        val currentActivity = requireActivity()
        scheduleDetailDrawable = ScheduleDetailDrawable(currentActivity)
        schedule.background = scheduleDetailDrawable
        scheduleIntervalDrawableFactory = ScheduleIntervalDrawableFactory(currentActivity)

        // The ratio is applied twice, so a ratio of 0.9 leaves the editor at 81% of its layout
        // height.
        editorLayout.layoutParams.apply { smallScreenRatio(editorLayout, false).let { height = (height * it * it).toInt() } }
        editorBlockController = EditorBlockController()

        editorCancel.setOnClickListener { presenter?.onEditorCancelClicked() }
        editorCurrentMode.setOnClickListener { _ -> presenter?.onEditorCurrentModeClicked() }
        editorApply.setOnClickListener { _ -> presenter?.onEditorApplyClicked(true) }

        clickAreaForExpandEditor.setOnClickListener { editorBlockController.displayFull(null) }


        // Both pickers move in 15-minute steps, so handled times are multiples of 900 seconds.
        timeFrom.setStep(15)
        timeTo.setStep(15)
        timeFrom.setOnTimeChangedListener { _, h, m ->
            if (timeBlocksTouchController.dragging && !(timeBlocksTouchController.dragging && editTimeBlock?.new == true)) {
                return@setOnTimeChangedListener
            }

            // Picker values become seconds since midnight, e.g. 9:15 gives 9*3600 + 15*60 = 33300;
            // null leaves the other end unchanged.
            handleFromToSeconds(h * 60 * 60 + m * 60, null)
        }
        timeTo.setOnTimeChangedListener { _, h, m ->
            if (timeBlocksTouchController.dragging && !(timeBlocksTouchController.dragging && editTimeBlock?.new == true)) {
                return@setOnTimeChangedListener
            }

            handleFromToSeconds(null, h * 60 * 60 + m * 60)
        }


        scheduleScroll.viewTreeObserver.addOnScrollChangedListener {
            if (this@ScheduleEditFragment.view == null) {
                return@addOnScrollChangedListener
            }

            updateCrossIndents()
        }

        // Created last, yet the time listeners above read it; they must not fire before this line
        // runs.
        timeBlocksTouchController = TimeBlocksTouchController()
    }

    private fun updateCrossIndents() {
        // Scroll position is brought up to date before the intervals are compared with scrollY.
        scheduleScroll.computeScroll()
        schedule.filterChildren { it.background is IntervalDrawable }.forEach {
            val heightInterval = it.y..it.bottom.toFloat()
            (it.background as IntervalDrawable).crossIndent = if (heightInterval.contains(scheduleScroll.scrollY)) {
                scheduleScroll.scrollY - it.y
            } else {
                0f
            }
        }
    }

    private fun updateTimeSelectorsValues(fromDateTime: Pair<Int, Int>, toDateTime: Pair<Int, Int>) {
        // The tag marks the following hour and minute writes as set by code, not by the user.
        timeFrom.tag = true
        timeFrom.hour = fromDateTime.first
        timeFrom.minute = fromDateTime.second
        timeTo.hour = toDateTime.first
        timeTo.minute = toDateTime.second
    }

}
