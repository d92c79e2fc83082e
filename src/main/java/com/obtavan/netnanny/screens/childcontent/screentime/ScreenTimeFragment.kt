/*
 * Shows a horizontally scrollable screen-time graph whose week and month tabs go through the
 * presenter, which answers with showTab data for ScreenTimeGraphDrawable. One drawable feeds the
 * main graph and both corner images, and its background is set up once the graph has a real size.
 * In weekly mode a TouchController owns the scroll view's touches. A long press turns on labels
 * mode, moves and taps then send graph x positions to the drawable, and a background thread
 * scrolls when the finger nears an edge. The controller is built in onStart or showTab and
 * disposed in onStop.
 */
package com.obtavan.netnanny.screens.childcontent.screentime

import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import androidx.core.view.GestureDetectorCompat
import com.obtavan.netnanny.screens.PresenterInjector
import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.screens.dp
import ru.escapetech.zift.parent.R

class ScreenTimeFragment : BaseFragment<ScreenTimeContract.Presenter>(), ScreenTimeContract.View {

    /**
     * Null after onStop until onStart, or showTab, creates it again.
     */
    private var touchController: TouchController? = null
    /**
     * Last mode from showTab, applied to the controller by initTouchController, including when
     * onStart runs.
     */
    private var isWeekly = false

    private lateinit var screenTimeGraphDrawable: ScreenTimeGraphDrawable

    override val layoutResource: Int
        get() = R.layout.fragment_screen_time

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val drawable = ScreenTimeGraphDrawable(requireActivity())
        screenTimeGraphDrawable = drawable
        requireView().findViewById<ImageView>(R.id.graph).setImageDrawable(drawable)

        // The flag given to createCorner is flipped under right-to-left layout, so the left and
        // right images swap corners.
        val isRtl = view.layoutDirection == android.view.View.LAYOUT_DIRECTION_RTL
        requireView().findViewById<ImageView>(R.id.graphLeft).setImageDrawable(drawable.createCorner(!isRtl))
        requireView().findViewById<ImageView>(R.id.graphRight).setImageDrawable(drawable.createCorner(isRtl))

        requireView().findViewById<Button>(R.id.tabWeek).setOnClickListener {
            presenter?.onTabClick(ScreenTimeContract.Tab.WEEK)
        }
        requireView().findViewById<Button>(R.id.tabMonth).setOnClickListener {
            presenter?.onTabClick(ScreenTimeContract.Tab.MONTH)
        }

        // Init background drawable after view layout done
        requireView().findViewById<ImageView>(R.id.graph).viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                // Early layout passes can report no size, so setup waits for a graph larger than 1
                // px each way and then removes the listener, running once.
                override fun onGlobalLayout() {
                    if (requireView().findViewById<ImageView>(R.id.graph) != null
                        && requireView().findViewById<ImageView>(R.id.graph).width > 1
                        && requireView().findViewById<ImageView>(R.id.graph).height > 1
                    ) {
                        (requireView().findViewById<ImageView>(R.id.graph).drawable as? ScreenTimeGraphDrawable)?.apply {
                            initBackgroundDrawable()
                            invalidateSelf()
                        }
                        requireView().findViewById<ImageView>(R.id.graph)
                            .viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                }
            })
    }

    override fun onStart() {
        super.onStart()

        // If showTab already created a controller, it is disposed here and then reused, and
        // setMode reattaches its listener.
        touchController?.dispose()
        initTouchController()
    }

    override fun onStop() {
        super.onStop()

        // Nulling makes the next onStart build a fresh controller.
        touchController?.dispose()
        touchController = null
    }

    override fun askPresenter() {
        PresenterInjector.getInstance().injectPresenter(this, requireArguments().getString("EXTRA_STRING"))
    }

    override fun showTab(tab: ScreenTimeContract.Tab, isWeekly: Boolean, weekStart: Int, data: List<Array<Pair<Int, String>>>) {
        this.isWeekly = isWeekly
        initTouchController()

        requireView().findViewById<Button>(R.id.tabWeek).isSelected = tab == ScreenTimeContract.Tab.WEEK
        requireView().findViewById<Button>(R.id.tabMonth).isSelected = tab == ScreenTimeContract.Tab.MONTH

        // Sizes are compared around setData, so layout and scroll change only when the graph's
        // width changes.
        val initialWidth = screenTimeGraphDrawable.intrinsicWidth

        screenTimeGraphDrawable.setData(isWeekly, weekStart, data)

        val resultWidth = screenTimeGraphDrawable.intrinsicWidth
        if (resultWidth != initialWidth) {
            requireView().findViewById<ImageView>(R.id.graph).minimumWidth = resultWidth

            // Posted so scrolling happens after the new minimum width is laid out; graph width
            // minus viewport width shows the right end, e.g. 1200 - 400 = 800.
            requireView().findViewById<HorizontalScrollView>(R.id.graphScroll).post(object : Runnable {
                override fun run() {
                    // Skipped if the fragment is no longer resumed when the post runs.
                    if (isResumed) {
                        requireView().findViewById<HorizontalScrollView>(R.id.graphScroll)
                            .scrollTo(
                                requireView().findViewById<ImageView>(R.id.graph).width
                                    - requireView().findViewById<HorizontalScrollView>(R.id.graphScroll).width,
                                0
                            )
                    }
                }
            })
        }
    }

    private fun initTouchController() {
        if (touchController == null) {
            touchController = TouchController()
        }

        touchController?.setMode(isWeekly)
    }

    /**
     * Handles weekly-mode touches on the scroll view, tracking labels mode and the last finger x
     * for the auto-scroll thread.
     */
    internal inner class TouchController {

        // Scroll behavior after long press state
        private val scrollBeginThreshold = requireContext().dp(80f)
        /**
         * Auto-scroll starts within scrollBeginThreshold of an edge and moves at most this many
         * pixels per 20 ms step.
         */
        private val maxScrollPerFrame = requireContext().dp(8f)
        /**
         * Started at most once per controller; dispose interrupts it but leaves the field set.
         */
        private var autoScrollThread: Thread? = null

        /**
         * The gesture detector sees each event first; only events it does not consume reach
         * eventHandler.
         */
        private val touchListener = View.OnTouchListener { view, event ->
            if (gestureDetector.onTouchEvent(event)) {
                true
            } else {
                eventHandler(event)
            }
        }

        private val gestureListener = object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
                // Outside labels mode the tap is not consumed and falls through to eventHandler.
                if (labelsMode) {
                    dispatchTouchToScreenTimeGraphDrawable(event.x)
                    return true
                }
                return false
            }

            override fun onLongPress(event: MotionEvent) {
                if (isWeekly) {
                    if (autoScrollThread == null) {
                        Thread(AutoScrollRunnable()).apply {
                            start()
                            autoScrollThread = this
                        }
                    }

                    labelsMode = true
                    dispatchTouchToScreenTimeGraphDrawable(event.x)
                }
            }
        }

        private var gestureDetector = GestureDetectorCompat(context, gestureListener)

        internal var labelsMode = false
            private set

        private var lastX: Float = 0.toFloat()

        /**
         * Shadows the fragment's isWeekly; the gesture code reads this copy, set only by setMode.
         */
        internal var isWeekly = false
            private set

        /**
         * Leaving weekly mode clears labels mode and detaches the listener, so the scroll view
         * handles touches alone.
         */
        fun setMode(weekly: Boolean) {
            isWeekly = weekly
            if (!weekly) {
                labelsMode = false
            }
            requireView().findViewById<HorizontalScrollView>(R.id.graphScroll)
                .setOnTouchListener(if (weekly) touchListener else null)
        }

        internal fun dispatchTouchToScreenTimeGraphDrawable(eventX: Float) {
            // Adds the scroll offset to turn a view x into a graph x, e.g. 100 at scrollX 300
            // becomes 400.
            val x = eventX + requireView().findViewById<HorizontalScrollView>(R.id.graphScroll).scrollX
            val graphDrawable = requireView().findViewById<ImageView>(R.id.graph).drawable as? ScreenTimeGraphDrawable
            val result = graphDrawable?.setTouch(x,
                requireView().findViewById<HorizontalScrollView>(R.id.graphScroll).scrollX,
                requireView().findViewById<HorizontalScrollView>(R.id.graphScroll).width) ?: false
            // A true result can turn labels mode on, but a false one never turns it off; DOWN, UP,
            // CANCEL or monthly mode clear it.
            if (!labelsMode) {
                labelsMode = result
            }
        }

        /**
         * Returning true consumes the event so the scroll view skips it; MOVE outside labels mode
         * returns false, so normal scrolling continues.
         */
        internal fun eventHandler(event: MotionEvent): Boolean {
            return when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    labelsMode = false
                    lastX = 0f
                    (requireView().findViewById<ImageView>(R.id.graph).drawable as? ScreenTimeGraphDrawable)?.hideLabel()
                    true
                }
                // In labels mode a drag moves the label instead of scrolling, and lastX feeds the
                // auto-scroll thread.
                MotionEvent.ACTION_MOVE -> if (labelsMode) {
                    lastX = event.x
                    dispatchTouchToScreenTimeGraphDrawable(event.x)
                    true
                } else {
                    false
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    labelsMode = false
                    lastX = 0f
                    true
                }
                else -> false
            }
        }

        fun dispose() {
            autoScrollThread?.interrupt()
            requireView().findViewById<HorizontalScrollView>(R.id.graphScroll).setOnTouchListener(null)
        }

        inner class AutoScrollRunnable : Runnable {

            override fun run() {
                try {
                    // Polls every 20 ms until interrupted; the interrupt also ends a sleep through
                    // the caught exception.
                    while (!Thread.currentThread().isInterrupted) {
                        if (labelsMode) {
                            val isLeft =
                                lastX < requireView().findViewById<HorizontalScrollView>(R.id.graphScroll).width / 2

                            // Distance to the nearer edge: lastX on the left half, viewport width
                            // minus lastX on the right.
                            val distance = if (isLeft) lastX else requireView().findViewById<HorizontalScrollView>(R.id.graphScroll).width - lastX

                            // With an 80 px threshold and 8 px maximum, lastX 20 on the left gives
                            // factor 0.75 and dx -6; a distance of 0 or at least the threshold
                            // gives no scroll, so a long press without a move, where lastX is
                            // still 0, does not scroll.
                            val factor = 1 - distance / scrollBeginThreshold
                            if (factor > 0 && factor < 1) {
                                val dx = maxScrollPerFrame * factor * (if (isLeft) -1 else 1)
                                requireView().findViewById<HorizontalScrollView>(R.id.graphScroll).post(object : Runnable {
                                    override fun run() {
                                        // After scrolling on the view's thread, the label is
                                        // dispatched again at the same finger x so it follows the
                                        // content now under it.
                                        requireView().findViewById<HorizontalScrollView>(R.id.graphScroll).scrollX += dx.toInt()
                                        if (lastX > 0) {
                                            dispatchTouchToScreenTimeGraphDrawable(lastX)
                                        }
                                    }
                                })
                            }
                        }

                        Thread.sleep(20L)
                    }
                } catch (ignore: InterruptedException) {
                }

            }
        }
    }
}
