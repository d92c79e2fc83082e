package com.obtavan.netnanny.screens.scheduleedit

import android.view.View
import com.obtavan.netnanny.core.model.ModeKind
import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.screens.dp
import com.obtavan.netnanny.screens.filterChildren
import com.obtavan.netnanny.screens.runAfterFading
import kotlinx.android.synthetic.main.fragment_schedule_edit.view.*

class ScheduleEditFragment : BaseFragment<ScheduleEditContract.Presenter>(), ScheduleEditContract.View {

    private var editTimeBlock: ScheduleEditContract.TimeBlock? = null

    private var stretchView: View? = null
    private var stretchTimeBlock: ScheduleEditContract.TimeBlock? = null

    // Handles clicks, dragging and edge stretching of the time blocks on the schedule.
    inner class TimeBlocksTouchController(private val distanceToEdgeWhenScrollBegins: Float) {

        private var pixelsPerSecond: Float? = null
            get() {
                if (field === null) {
                    // Pixels per second of the day: inner schedule height (plus one) over 24 h *
                    // 60 min * 60 s. With 1440 px inside, one second is 1440 / 86400 ≈ 0.0167 px.
                    // Computed on first use and kept, so it is not redone for each new layout.
                    field = (view.schedule.height - view.schedule.paddingTop - view.schedule.paddingBottom + 1) / 60f / 24f / 60f
                }
                return field
            }

        private var lastStretchPos: Pair<Int, Int>? = null

        fun onLayoutUpdated() {
            stretchView?.let { stretchView ->
                if (lastStretchPos !== null) {
                    // Within 200 ms of a gesture starting, a layout pass would move the stretched
                    // view back. The top and bottom saved in checkCanStretch are put back, but
                    // only when the saved top is above zero.
                    if (lastStretchPos!!.first > 0 && System.currentTimeMillis() - startGestureTime < 200) {
                        stretchView.top = lastStretchPos!!.first
                        stretchView.bottom = lastStretchPos!!.second
                    }
                }
            }
        }

        fun click(x: Float, y: Float): Boolean {
            val view = getViewOnY(y)
            val tag = view?.tag as? ScheduleEditContract.TimeBlock
            val drawable = view?.background as? ScheduleIntervalDrawableFactory.IntervalDrawable
            val consumed = if (view != null && tag !== null && drawable != null) {
                if (tag.modeKind == ModeKind.STANDARD) {
                    presenter?.onEditorCancelClicked()
                } else {
                    // The delete hit test uses coordinates relative to the block: the touch x
                    // minus the view's left, and the touch y plus the scroll offset minus the
                    // view's top.
                    if (drawable.isDelete(x - view.left, (y + this@ScheduleEditFragment.view.scheduleScroll.scrollY - view.top))) {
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

        private var startY = 0f
        private var startViewY = 0f
        private var dragging = false
        var currentView: View? = null
        private var stretching: Boolean = false
        private var startGestureTime = 0L
        var stretchStartPos: Pair<Float, Float>? = null
        var stretchNeighborStartPos: Pair<Float, Float>? = null
        private var stretchNeighborView: View? = null
        private var stretchFromTop: Boolean = false
        private var stretchBounds: Pair<Float, Float>? = null

        private fun checkCanStretch(x: Float, y: Float): Boolean {
            var canStretch = false

            val scheduleView = view!!

            val stretchView = stretchView
            if (stretchView !== null) {
                lastStretchPos = Pair(stretchView.top, stretchView.bottom)

                stretchView.bringToFront()

                // True when the touch is more than 36 dp from the right side of the schedule.
                // Stretching is only allowed in that area.
                val closeToRight = scheduleView.width - x > context!!.dp(36f)
                val xClose = closeToRight
                // Grab zones are measured in content coordinates, so the scroll offset is added to
                // the touch y. The top edge takes a 16 dp band and the bottom edge an 8 dp band.
                val closeToTop = Math.abs(stretchView.y - y - view.scheduleScroll.scrollY) < context!!.dp(16f)
                val closeToBottom = Math.abs(stretchView.y + stretchView.height - y - view.scheduleScroll.scrollY) < context!!.dp(8f)

                if ((closeToTop) && xClose) {
                    // The nearest time block above this one, if there is one. Without it the top
                    // limit is the schedule's top padding.
                    stretchNeighborView = filterChildren<View>(view.schedule) { child -> child.tag is ScheduleEditContract.TimeBlock }
                            .filter { it.y < stretchView.y }.maxBy { it.y }

                    // A quarter hour (15 * 60 s) is kept on each side. The top edge stops 15 min
                    // below the neighbour's top and 15 min above this block's own bottom.
                    val top = stretchNeighborView?.let { it.y + pixelsPerSecond!! * 15 * 60 }
                            ?: view.schedule.paddingTop.toFloat()
                    val bottom = stretchView.y + stretchView.height - pixelsPerSecond!! * 15 * 60

                    stretchBounds = Pair(top, bottom)

                    stretchFromTop = true

                    canStretch = true
                }

                // Checked after the top edge, so when both edges are in range the bottom edge wins
                // and stretchFromTop ends up false.
                if ((closeToBottom) && xClose) {
                    stretchNeighborView = filterChildren<View>(view.schedule) { child -> child.tag is ScheduleEditContract.TimeBlock }
                            .filter { it.y > stretchView.y }.minBy { it.y }

                    val top = stretchView.y + pixelsPerSecond!! * 15 * 60
                    // Without a block below, the limit is the schedule height minus its bottom
                    // padding.
                    val bottom = stretchNeighborView?.let { it.y + it.height - pixelsPerSecond!! * 15 * 60 }
                            ?: view.schedule.height.toFloat() - view.schedule.paddingBottom

                    stretchBounds = Pair(top, bottom)

                    canStretch = true
                    stretchFromTop = false
                }

                // The start positions are saved even when no stretch begins, so they can hold
                // values from a touch that did nothing.
                stretchStartPos = Pair(stretchView.y, stretchView.bottom.toFloat())
                stretchNeighborView?.let { stretchNeighborStartPos = Pair(it.y, it.bottom.toFloat()) }

                if (!xClose || (!closeToTop && !closeToBottom))
                    canStretch = false
            }

            // A stretch only starts when an edge was grabbed and a stretch block is set.
            stretching = canStretch && stretchTimeBlock !== null

            if (stretching && stretchTimeBlock !== null) startEditGesture(stretchTimeBlock!!)

            return stretching
        }

        fun startDragging(): Boolean {
            val view = getViewOnY(startY)
            val tag = view?.tag as? ScheduleEditContract.TimeBlock ?: return false

            // Standard-mode blocks can never be dragged. While another saved block is being
            // edited, only that block can be dragged.
            if (tag.modeKind == ModeKind.STANDARD
                    || ((editTimeBlock !== null) && (tag.ids != editTimeBlock!!.ids) && (!editTimeBlock!!.new))) {
                return false
            }

            // Starting a drag ends any stretch selection, so stretching and dragging never run
            // together.
            stretchView = null
            stretchTimeBlock = null
            updateStretchIndicators()

            currentView = view
            runAfterFading(currentView!!, 0.7f)
            startViewY = currentView!!.y
            currentView!!.bringToFront()

            dragging = true

            startEditGesture(tag)

            return true
        }

        private fun startEditGesture(timeBlock: ScheduleEditContract.TimeBlock) {
            startGestureTime = System.currentTimeMillis()

            //fade out the views that are not time blocks
            filterChildren<View>(view.schedule) { child -> child.tag !is ScheduleEditContract.TimeBlock }
                    .forEach { runAfterFading(it, 0.0f) }

            //an existing block hides the editor, a new one shows it flat
            if (!timeBlock.new && editorBlockController.display) {
                // A pending new block is faded out and then removed before the editor is hidden.
                filterChildren<View>(view.schedule) { child -> (child.tag as? ScheduleEditContract.TimeBlock)?.new == true }
                        .firstOrNull()?.let {
                            runAfterFading(it, 0.0f) { view.schedule.removeView(it) }
                        }
                hideEditor()

            } else if (timeBlock.new) {
                displayEditorFlat()
            }

            //notify
            presenter?.onEditTimeBlockGestureStarted(timeBlock)
        }

        private fun getViewOnY(y: Float): View? {
            val realY = y + view.scheduleScroll.scrollY
            val filter: (View) -> Boolean = { child -> child.top <= realY && child.bottom >= realY }
            // Views that overlap y are returned in child order and the last one wins, which is the
            // one drawn on top after bringToFront.
            return filterChildren<View>(view.schedule) { child -> child.tag is ScheduleEditContract.TimeBlock && filter(child) }
                    .lastOrNull()
        }

        private fun isNearTopEdge(y: Float) =
                y - view.scheduleScroll.scrollY < distanceToEdgeWhenScrollBegins

        private fun isNearBottomEdge(y: Float) =
                view.scheduleScroll.height - (y - view.scheduleScroll.scrollY) < distanceToEdgeWhenScrollBegins

    }
}
