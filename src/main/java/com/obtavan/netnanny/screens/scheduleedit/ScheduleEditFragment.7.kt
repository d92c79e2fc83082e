package com.obtavan.netnanny.screens.scheduleedit

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ScrollView
import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.screens.runAfterFading
import ru.escapetech.zift.parent.R
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class ScheduleEditFragment : BaseFragment<ScheduleEditContract.Presenter>(),
    ScheduleEditContract.View {

    private var lastTimeBlockChangedFromEditor = false
    var stretchView: View? = null

    // Handles drag and stretch gestures on time blocks and animates them back into place.
    inner class TimeBlocksTouchController {

        private var stretchNeighborView: View? = null
        private var stretchFromTop = true
        var currentView: View? = null
        private var pixelsPerSecond: Float? = null
        private var startY: Float = 0f
        private var prevY: Float = 0f
        private var startViewY = 0f
        private var dY = 0f
        private var flingVelocity: Int = 0
        private var dragging = false
        private var stretching = false
        private val maxScrollPerFrame = 10.dp.toFloat()
        private var stretchBounds: Pair<Float, Float>? = null
        lateinit var stretchStartPos: Pair<Float, Float>
        lateinit var stretchNeighborStartPos: Pair<Float, Float>
        private var lastStretchPos: Pair<Int, Int>? = null

        fun stretchFullComplete() {
            if (stretchView?.tag is ScheduleEditContract.TimeBlock) {
                // The schedule's top padding is subtracted so that y = 0 corresponds to time 0.
                val pair = samplePosition(
                    Pair(
                        stretchView!!.y.toInt() -
                                requireView().findViewById<FrameLayout>(R.id.schedule).paddingTop,
                        stretchView!!.height
                    )
                )
                // Times are snapped to 15-minute (900 s) steps
                val startTime = sample((pair.first / getPixelsPerSecond()!!).toInt(), 900f).roundToInt()
                // The end time is the snapped start plus the block height converted to seconds,
                // then snapped again. At 0.01 px/s, a 90 px block spans 9000 s, which is already a
                // multiple of 900.
                val endTime =
                    sample((pair.second / getPixelsPerSecond()!!).toInt() + startTime, 900f).roundToInt()

                // The flag is cleared before the presenter is notified of the new times.
                lastTimeBlockChangedFromEditor = false
                presenter?.onTimeBlockChanged(startTime, endTime, true, false, true)
            }
            // Stretching is cleared even when the view holds no TimeBlock, so later gestures are
            // not blocked.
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
            // The property name must match a float setter on View, such as "y", "top" or "bottom".
            val anim = ObjectAnimator.ofFloat(view, property, start, end)
            anim.duration = duration
            anim.interpolator = DecelerateInterpolator()
            // The end action runs only after the animation finishes. This is where stretch and
            // drag completion are deferred to.
            anim.afterEnd { afterEndAction?.invoke() }
            if (onAnimationUpdateAction != null) {
                anim.addUpdateListener { onAnimationUpdateAction(anim) }
            }
            anim.start()
        }

        private fun setNewPositionWhenStretch(value: Float, top: Boolean) {
            stretchView?.let {
                if (top) {
                    it.top = value.toInt()
                    // The bottom is pinned to its position at stretch start, so moving the top
                    // changes only the height.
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
                MotionEvent.ACTION_DOWN -> {
                    // State is reset only when no drag or stretch is running. A touch that lands
                    // while a snap animation is still playing keeps the current view and flags.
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
                    // dY is the total offset from the ACTION_DOWN position, not the change since
                    // the previous move.
                    dY = event.y.toInt() - startY
                    var handled = true
                    if (currentView != null && dragging) {
                        // The lowest allowed top keeps the whole block above the bottom padding.
                        // The max() below keeps it below the top padding.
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
                        // Blocks taller than 90% of the visible scroll area use the finger
                        // position for edge detection. Such a block's own edges would sit near the
                        // viewport edges almost all the time.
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
                        if (isNearTopEdge(positionRange.first)) {
                            // Auto-scroll gets false while moving up near the top and true while
                            // moving down near the bottom. Any other direction passes null.
                            val scrollUp = event.y.toInt() - prevY < 0
                            assignScrollWhenDragRunnable(if (scrollUp) false else null)
                        } else if (isNearBottomEdge(positionRange.second)) {
                            val scrollDown = event.y.toInt() - prevY > 0
                            assignScrollWhenDragRunnable(if (scrollDown) true else null)
                        }
                        updateCrossIndents()
                        updateTextOnTimeBlockView(currentView)
                    } else if (stretching && stretchBounds != null && stretchView != null) {
                        // The stretched edge is clamped into stretchBounds before it is applied.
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
                        // The last applied top and bottom are recorded on every stretch move.
                        lastStretchPos = Pair(stretchView!!.top, stretchView!!.bottom)
                        updateTextOnTimeBlockView(stretchView)
                        locateStretchIndicators(stretchView!!)
                    } else handled = false
                    // prevY is stored after the move is processed. The next move compares against
                    // it to get the finger's direction.
                    prevY = event.y
                    // A move is consumed only while a drag or stretch is in progress. Otherwise
                    // the scroll view handles it as a normal scroll.
                    return handled
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // The scroll view flings with the negated stored velocity. The velocity is
                    // then cleared so the next release starts from zero.
                    requireView().findViewById<ScrollView>(R.id.scheduleScroll).fling(-flingVelocity)
                    flingVelocity = 0
                    assignScrollWhenDragRunnable(null)
                    // The stretched edge and its neighbor animate together with the same duration,
                    // so they reach the snapped position at the same time.
                    if (stretching && stretchView != null) {
                        val pair = samplePosition(Pair(stretchView!!.top, stretchView!!.bottom))
                        if (stretchFromTop) {
                            // Snap animations last 20 ms for every 10 dp of distance. A 30 dp gap
                            // gives 3 × 20 = 60 ms, and a zero gap gives a 0 ms animation.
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
                            stretchNeighborView?.let { neighbor ->
                                val neighborUpdateListener: (ValueAnimator) -> Unit = {
                                    updateTextOnTimeBlockView(neighbor)
                                }
                                animatePositionChangeAfterGestureEnd(
                                    neighbor,
                                    "bottom",
                                    stretchView!!.bottom.toFloat(),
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
                                    "bottom",
                                    stretchView!!.top.toFloat(),
                                    pair.second,
                                    duration = time.toLong(),
                                    onAnimationUpdateAction = neighborUpdateListener
                                )
                            }
                        }
                    }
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
                                afterEndAction = { dragging = false },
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

            // Down, up and cancel always return false, so the scroll view still receives them and
            // can scroll or fling.
            return false
        }
    }

}
