/*
 * Shows a child's weekly schedule as the background drawable of the schedule view and turns taps
 * on it into day clicks for the presenter. The presenter pushes modes and per-day blocks into
 * showTimeBlocks, which turns them into drawable kinds and colored ranges, and the current moment
 * into showNow. Both need onViewCreated to have built scheduleDrawable first.
 */
package com.obtavan.netnanny.screens.schedule

import android.os.Bundle
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat

import com.obtavan.netnanny.core.model.UserMode
import com.obtavan.netnanny.core.model.UserTimeBlock
import com.obtavan.netnanny.core.model.toModeKind
import com.obtavan.netnanny.screens.PresenterInjector
import com.obtavan.netnanny.screens.ScheduleDrawable
import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.screens.widgets.CustomActionBar

import ru.escapetech.zift.parent.R

class ScheduleFragment : BaseFragment<ScheduleContract.Presenter>(), ScheduleContract.View{

    override val layoutResource = R.layout.fragment_schedule
    override val lightStatusBar: Boolean? = false

    /**
     * Built in onViewCreated; showTimeBlocks and showNow use it, so neither may run before the
     * view exists.
     */
    private lateinit var scheduleDrawable: ScheduleDrawable

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<CustomActionBar>(R.id.customActionBar).setOnLeftClicked {
            mainPresenter?.onBackPressed()
        }

        scheduleDrawable = ScheduleDrawable(requireActivity())
        view.findViewById<View>(R.id.schedule).background = scheduleDrawable
        // Day under the last ACTION_DOWN, starting at -1; the index >= 0 check stops a press and
        // release that both miss every day from counting as a click.
        var touchedIndex = -1

        // A day counts as clicked only when the touch starts and ends on it
        view.findViewById<View>(R.id.schedule).setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    touchedIndex = scheduleDrawable.dayOfWeekIndex(event.x, event.y)
                }
                MotionEvent.ACTION_UP -> {
                    val index = scheduleDrawable.dayOfWeekIndex(event.x, event.y)
                    if (touchedIndex == index)  {
                        if (index >= 0)
                            presenter?.onDayClicked(index)
                    }
                }
            }
            // Consuming every event, ACTION_DOWN included, is what makes Android keep sending the
            // matching ACTION_UP to this listener.
            true
        }
    }

    override fun askPresenter() {
        PresenterInjector.getInstance().injectPresenter(this, requireArguments().getString("EXTRA_STRING"))
    }

    override fun showTimeBlocks(modes: List<UserMode>, timeBlocks: List<List<UserTimeBlock>>) {
        val colors = modes.associate {
            it.id to ContextCompat.getColor(requireContext(), it.name.toModeKind().colorRes)
        }
        val kinds = modes.map {
            val modeKind = it.name.toModeKind()
            ScheduleDrawable.Kind(
                    name = getString(modeKind.defaultResId),
                    color = ContextCompat.getColor(requireContext(), modeKind.colorRes))
        }

        // Builds one range list per entry in timeBlocks, so the day positions stay aligned. A
        // block whose modeId has no entry in colors, such as a mode left out of modes, is dropped
        // rather than drawn.
        val ranges = timeBlocks.map{ it.mapNotNull {
            val color = colors[it.modeId] ?: return@mapNotNull null
            ScheduleDrawable.Range(
                    color = color,
                    from = it.startTime,
                    length = it.durationInSeconds)
        } }
        scheduleDrawable.setData(kinds, ranges)
    }

    override fun showNow(dayIndex: Int, position: Int) {
        scheduleDrawable.setNow(dayIndex, position)
    }
}
