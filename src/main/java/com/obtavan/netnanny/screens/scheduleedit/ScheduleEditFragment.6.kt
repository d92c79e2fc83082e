package com.obtavan.netnanny.screens.scheduleedit

import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView
import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.screens.filterChildren
import ru.escapetech.zift.parent.R
import kotlin.math.abs
import kotlin.math.roundToInt

class ScheduleEditFragment : BaseFragment<ScheduleEditContract.Presenter>(), ScheduleEditContract.View {

    private var lastTimeBlockChangedFromEditor: Boolean = false

    inner class TimeBlocksTouchController {
        var currentView: View? = null
        private var dragging: Boolean = false
        private var pixelsPerSecond: Float? = null
        private var scrollRunnable: Runnable? = null

        /**
         * Any pending scroll step is cancelled before a new one is posted, so at most one runs;
         * passing null only cancels.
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
            val views = schedule.filterChildren { it.tag is ScheduleEditContract.TimeBlock }
            val blocks = views
                .filter { it != currentView }
                .map { Pair(it.y.toInt(), (it.y + it.height - 1).toInt()) }
            return if (currentView != null) {
                // The end here is y + height, one past the bottom pixel, while other blocks use y
                // + height - 1, so a block directly touching a neighbour counts as overlapping at
                // its current spot.
                val position = Pair(currentView!!.y.toInt(), (currentView!!.y + currentView!!.height).toInt())
                if (isPositionAppropriated(blocks, position)) {
                    position
                } else {
                    // Each candidate is tagged with its distance from the current position; minBy
                    // returns null when no candidate fits, so those are dropped before the nearest
                    // of the two is picked. The result is null when nothing fits anywhere.
                    listOf(
                        // right below another block
                        blocks.map { Pair(it.second + 1, it.second + 1 + currentView!!.height - 1) }
                            .filter { isPositionAppropriated(blocks, it) }
                            .map { Pair(abs(it.first - position.first), it) }
                            .minBy { it.first },
                        // right above another block
                        blocks.map { Pair(it.first - currentView!!.height, it.first - 1) }
                            .filter { isPositionAppropriated(blocks, it) }
                            .map { Pair(abs(it.second - position.second), it) }
                            .minBy { it.first }
                    ).filter { it != null }
                        .minBy { it!!.first }
                        ?.second
                }
            } else {
                null
            }
        }

        /**
         * Ranges are inclusive; a position is rejected if either end falls inside a block or
         * either end of a block falls inside it, so containment either way counts as overlap. The
         * one-pixel slack lets a block touch the padded edges after rounding.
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

        private fun samplePosition(position: Pair<Int, Int>): Pair<Float, Float> {
            val schedule = view!!.findViewById<FrameLayout>(R.id.schedule)
            // pixel height of a 15-minute step
            val base = (schedule.height - schedule.paddingTop - schedule.paddingBottom + 1) / 60f / 24f * 15f
            return Pair(sample(position.first, base), sample(position.second, base))
        }

        /**
         * Rounds to the nearest multiple of base, so 14 with base 10 gives 10 and 15 gives 20.
         */
        fun sample(value: Int, base: Float): Float = (value / base).roundToInt() * base

        private fun updateTextOnTimeBlockView(view: View?) {
            view?.let {
                val schedule = this@ScheduleEditFragment.view!!.findViewById<FrameLayout>(R.id.schedule)
                val position = Pair(it.y.toInt() - schedule.paddingTop, it.height)
                val drawable = it.background as ScheduleIntervalDrawableFactory.IntervalDrawable
                // seconds, snapped to 15 minutes
                val from = sample((position.first.toFloat() / getPixelsPerSecond()!!).toInt(), 900f).roundToInt()
                val duration = sample((position.second.toFloat() / getPixelsPerSecond()!!).toInt(), 900f).roundToInt()
                val toHoursMinutes = { seconds: Int -> Pair(seconds / 3600, seconds % 3600 / 60) }
                // A zero-height view has no interval to show, so the drawable and the time
                // selectors stay as they are.
                if (it.height > 0) {
                    drawable.setData(from, duration)
                    updateTimeSelectorsValues(toHoursMinutes(from), toHoursMinutes(from + duration))
                }
            }
        }

        /**
         * Ends a drag by snapping the view's position to 15-minute steps and reporting the new
         * interval to the presenter; the on-screen text is refreshed even when the view holds no
         * time block.
         */
        fun dragAndDropFullComplete() {
            if (currentView?.tag as? ScheduleEditContract.TimeBlock != null) {
                val schedule = view!!.findViewById<FrameLayout>(R.id.schedule)
                val position = samplePosition(Pair(currentView!!.y.toInt() - schedule.paddingTop, currentView!!.height))
                val from = sample((position.first / getPixelsPerSecond()!!).toInt(), 900f).roundToInt()
                // The end time is worked out as duration plus start and snapped again, so it
                // always lands on a 15-minute step.
                val to = sample((position.second / getPixelsPerSecond()!!).toInt() + from, 900f).roundToInt()
                // The flag is cleared because this change comes from dragging, not from the time
                // editor.
                lastTimeBlockChangedFromEditor = false
                presenter?.onTimeBlockChanged(from, to, true, false, false)
            }
            dragging = false
            updateTextOnTimeBlockView(currentView)
        }
    }

}
