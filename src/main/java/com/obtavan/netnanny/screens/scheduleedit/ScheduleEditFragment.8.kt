package com.obtavan.netnanny.screens.scheduleedit

import android.view.View
import com.obtavan.netnanny.screens.base.BaseFragment
import kotlin.math.max
import kotlin.math.min

class ScheduleEditFragment : BaseFragment<ScheduleEditContract.Presenter>(), ScheduleEditContract.View {

    private var stretchView: View? = null

    private inner class TimeBlocksTouchController {
        private var currentView: View? = null

        private var startViewY = 0f
        private var prevY = 0f

        private var scrollRunnable: Runnable? = null

        private var flingVelocity: Int = 0
        private val distanceToEdgeWhenScrollBegins = context?.resources?.displayMetrics?.density?.times(25)!!
        private val maxScrollPerFrame = context?.resources?.displayMetrics?.density?.times(8)!!

        // Scrolls the schedule while a block is dragged near an edge, re-posting itself every 20 ms
        // until the scroll view reaches its end.
        private inner class ScrollWhenDragRunnable(val scrollToBottom: Boolean) : Runnable {
            override fun run() {
                if (currentView == null || !dragging) {
                    return
                }
                var prevYIncludingScroll = prevY
                val timeBlockHeight = currentView!!.height.toFloat()
                // For a block shorter than 90% of the viewport, the edge test uses the block's own
                // top or bottom edge in viewport coordinates instead of the finger position, so
                // the leading edge of the block triggers scrolling.
                if (timeBlockHeight < 0.9f * scheduleScroll.height) {
                    prevYIncludingScroll = -scheduleScroll.scrollY + (if (scrollToBottom) currentView!!.y + currentView!!.height
                        else currentView!!.y)
                }
                var scrollDistance =
                    if (scrollToBottom) prevYIncludingScroll - (scheduleScroll.height - distanceToEdgeWhenScrollBegins)
                    else distanceToEdgeWhenScrollBegins - prevYIncludingScroll

                // Normalized to 0..1 across the edge zone: with a 25dp zone, a finger 10dp inside
                // the zone gives 0.4 and scrolls 0.4 × 8dp per frame; negative means outside the
                // zone and nothing scrolls.
                scrollDistance /= distanceToEdgeWhenScrollBegins
                if (scrollDistance >= 0) {
                    val dy = maxScrollPerFrame * scrollDistance
                    // Fling velocity is 50 times the per-frame step, negated when scrolling toward
                    // the bottom.
                    flingVelocity = (50 * maxScrollPerFrame * scrollDistance).toInt()
                    var scrollableScroll: Boolean
                    if (scrollToBottom) {
                        flingVelocity = -flingVelocity
                        scheduleScroll.scrollY = min(scheduleScroll.scrollY + dy.toInt(), schedule.height)
                        // Scrolling stops once the scroll view can go no further; only then is the
                        // loop not re-posted.
                        scrollableScroll = scheduleScroll.scrollY == schedule.height - scheduleScroll.height
                        if (!scrollableScroll) {
                            val deltaY = currentView!!.y
                            currentView!!.y =
                                min(currentView!!.y + dy, schedule.height.toFloat() - schedule.paddingBottom - currentView!!.height)
                            val deltaYToScrollUnchanged = currentView!!.y - deltaY
                            // The block moves with the content, so startViewY shifts by the same
                            // amount and later drag deltas stay relative to the scrolled position.
                            startViewY += deltaYToScrollUnchanged
                        }
                    } else {
                        scheduleScroll.scrollY = max(scheduleScroll.scrollY - dy.toInt(), 0)
                        scrollableScroll = scheduleScroll.scrollY == 0
                        if (!scrollableScroll) {
                            val deltaY = currentView!!.y
                            // The block is clamped to the schedule's top padding, as at the bottom
                            // it is clamped above the bottom padding.
                            currentView!!.y = max(currentView!!.y - dy, schedule.paddingTop.toFloat())
                            val deltaYToScrollUnchanged = deltaY - currentView!!.y
                            startViewY -= deltaYToScrollUnchanged
                        }
                    }

                    if (!scrollableScroll) {
                        scrollRunnable = ScrollWhenDragRunnable(scrollToBottom)
                        scheduleScroll.postDelayed(scrollRunnable, 20)
                        updateTextOnTimeBlockView(currentView)
                    }
                }

                stretchView?.let { locateStretchIndicators(it) }
            }
        }

    }
}
