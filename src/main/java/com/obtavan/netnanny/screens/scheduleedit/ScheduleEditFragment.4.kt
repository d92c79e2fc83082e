package com.obtavan.netnanny.screens.scheduleedit

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import androidx.core.content.ContextCompat
import androidx.core.view.GestureDetectorCompat
import com.obtavan.netnanny.core.model.ModeKind
import com.obtavan.netnanny.screens.dp
import com.obtavan.netnanny.screens.runAfterFading
import com.obtavan.netnanny.screens.base.BaseFragment
import kotlinx.android.synthetic.main.fragment_schedule_edit.*
import ru.escapetech.zift.parent.R

class ScheduleEditFragment : BaseFragment<ScheduleEditContract.Presenter>(), ScheduleEditContract.View {

    private var stretchTimeBlock: ScheduleEditContract.TimeBlock? = null
    private var stretchView: View? = null

    private fun updateStretchIndicators() {
        val timeBlock = stretchTimeBlock
        val curView = stretchView
        if (timeBlock == null || curView == null) {
            // Fades out only if visible, so repeated calls with no block do not restart the fade.
            if (stretchUp.alpha > 0f) {
                stretchUp.runAfterFading(0f)
                stretchDown.runAfterFading(0f)
            }
        } else {
            curView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Runs only for the view still being stretched and only once it has a real
                    // height; until then the listener stays attached and waits for a later layout.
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
                        // Removed here rather than at the top, so a pass with zero height or a
                        // stale view leaves the listener waiting for the next layout.
                        curView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                }
            })
        }
    }

    override fun displayScheduleSavedAlert() {
        ScheduleSavedDialog.create(presenter).show(childFragmentManager, ScheduleSavedDialog::class.java.name)
    }

    private fun locateStretchIndicators(curView: View?) {
        if (curView != null) {
            // Indicator positions are in the parent's coordinates, so the schedule's top padding
            // is taken off the block's y.
            stretchUp.y = curView.y - schedule.paddingTop
            stretchDown.y = (curView.y + curView.height) - schedule.paddingTop
        }
    }

    private fun smallScreenRatio(v: View, bumpUpEnabled: Boolean): Float {
        val context = v.resources
        val configuration = context.configuration
        val smallestScreenWidth = configuration.smallestScreenWidthDp
        // Scale against a 360dp baseline, e.g. 320dp gives 0.889 and 411dp gives about 1.14; wider
        // screens are capped at 1 unless bumpUpEnabled.
        val r = smallestScreenWidth / 360f
        return if (!bumpUpEnabled && r >= 1f) 1f else r
    }

    private fun postPreDraw(v: View, callback: () -> Unit) {
        var preDraw = false
        lateinit var onPreDraw: ViewTreeObserver.OnPreDrawListener
        onPreDraw = object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // The flag makes the callback run at most once, even if the listener is called
                // again before removal takes effect.
                if (!preDraw) {
                    preDraw = true
                    v.viewTreeObserver.removeOnPreDrawListener(onPreDraw)
                    callback()
                }
                // Returning true lets the frame draw; the listener only observes.
                return true
            }
        }
        v.viewTreeObserver.addOnPreDrawListener(onPreDraw)
    }

    /**
     * Runs [action] once the animation ends.
     */
    private fun ObjectAnimator.afterEnd(action: () -> Unit): ObjectAnimator {
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                action()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })
        return this
    }

    private inner class EditorBlockController {
        private var lastScrollHeight = -1
        private var lastEditorHeight = -1
        private var lastAddHeight = -1
        private var centerY = -1
        private val decelerateInterpolator = DecelerateInterpolator()
        private var currentVisibility = ScheduleEditContract.EditorVisibility.HIDDEN

        init {
            view!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The layout listener fires on every pass, so it only acts when one of the
                    // three tracked heights really changed; otherwise it would restart the
                    // animations on each layout.
                    if (lastScrollHeight == scheduleScroll.height && lastEditorHeight == scheduleEditorLayout.height && lastAddHeight == hoursListDescription.height) return
                    lastScrollHeight = scheduleScroll.height
                    lastEditorHeight = scheduleEditorLayout.height
                    lastAddHeight = hoursListDescription.height
                    // The first measured layout hides the editor, since hide() needs
                    // lastEditorHeight and lastAddHeight to push it fully below the screen.
                    if (!initialized) {
                        hide()
                        initialized = true
                    } else {
                        scrollToCenterY()
                        // After a size change the FULL or FLAT offset is stale, so it is
                        // recomputed; displayFull(null) keeps the stored centerY.
                        if (currentVisibility == ScheduleEditContract.EditorVisibility.FULL || currentVisibility == ScheduleEditContract.EditorVisibility.FLAT) displayFull(null)
                    }
                }
            })
        }

        var display = false
        private var initialized = false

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
                // Slides the editor back to offset 0 and moves the spinners from wherever they are
                // to 0 in step with it, using the same fraction.
                ValueAnimator.ofFloat(editorLayout.translationY, 0f).let {
                    it.interpolator = decelerateInterpolator
                    it.duration = 150
                    val spinnerStartY = spinners.translationY
                    val spinnerEndY = 0f
                    it.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                        override fun onAnimationUpdate(p0: ValueAnimator) {
                            editorLayout.translationY = p0.animatedValue as Float
                            spinners.translationY = spinnerStartY + (spinnerEndY - spinnerStartY) * p0.animatedFraction
                        }
                    })
                    it.start()
                }
            }
        }

        fun displayFlat() {
            display = true
            // Headers fade out on every call, even when already FLAT.
            headers.runAfterFading(0f)
            if (currentVisibility != ScheduleEditContract.EditorVisibility.FLAT) {
                currentVisibility = ScheduleEditContract.EditorVisibility.FLAT
                clickAreaForExpandEditor.visibility = View.VISIBLE
                to.runAfterFading(1f)
                // In FLAT mode the editor sits nearly a full height down, leaving a quarter of
                // timeFrom visible, while the spinners move up past the headers.
                ValueAnimator.ofFloat(editorLayout.translationY, lastEditorHeight.toFloat() - timeFrom.height / 4f).let {
                    it.interpolator = decelerateInterpolator
                    it.duration = 150
                    val spinnerStartY = spinners.translationY
                    val spinnerEndY = -headers.height.toFloat() - timeFrom.height / 2.8f
                    it.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                        override fun onAnimationUpdate(p0: ValueAnimator) {
                            editorLayout.translationY = p0.animatedValue as Float
                            spinners.translationY = spinnerStartY + (spinnerEndY - spinnerStartY) * p0.animatedFraction
                        }
                    })
                    it.start()
                }
            }
        }

        fun hide() {
            // Clearing centerY stops later layout passes from scrolling back to the old block.
            centerY = -1
            display = false
            if (currentVisibility != ScheduleEditContract.EditorVisibility.HIDDEN) {
                currentVisibility = ScheduleEditContract.EditorVisibility.HIDDEN
                clickAreaForExpandEditor.visibility = View.GONE
                to.runAfterFading(0f)
                // Hidden means offset by the editor height plus the description height, so both
                // sit off the bottom.
                ValueAnimator.ofFloat(editorLayout.translationY, lastEditorHeight.toFloat() + lastAddHeight).let {
                    it.interpolator = decelerateInterpolator
                    it.duration = 150
                    it.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                        override fun onAnimationUpdate(p0: ValueAnimator) {
                            p0.animatedValue.let {
                                editorLayout.translationY = it as Float
                            }
                        }
                    })
                    it.start()
                }
            }
        }

        fun scrollToCenterY() {
            // Clamps the scroll so centerY sits mid-viewport, kept within 0..(schedule.height -
            // scheduleScroll.height); e.g. centerY 900, viewport 400, content 1000 gives min(700,
            // 600) = 600. A negative centerY means no target, so nothing scrolls.
            if (centerY >= 0) scheduleScroll.scrollY = Math.max(Math.min(centerY - scheduleScroll.height / 2, schedule.height - scheduleScroll.height), 0)
        }
    }

    private inner class TimeBlocksTouchController {

        private var stretchBounds: Pair<Float, Float>? = null
        private var stretchNeighborView: View? = null
        var currentView: View? = null
        /**
         * Edge zone in which drag auto-scroll starts, converted from dp once at creation.
         */
        private val distanceToEdgeWhenScrollBegins = dp(context!!, SCROLL_REGION_DP)
        private val maxScrollPerFrame = dp(context!!, SCROLL_STEP_DP)

        var enabled = false
        var stretching = false
        private var startY = -1f
        private var prevY = -1f
        private var dY = 0f
        private var startViewY = -1f
        var dragging = false
        private var flingVelocity = 0
        private var startGestureTime = 0L
        private var stretchFromTop = false
        private var pixelsPerSecond: Float? = null
        var lastStretchPos: Pair<Int, Int>? = null
        var stretchStartPos = Pair(0f, 0f)
        var stretchNeighborStartPos = Pair(0f, 0f)
        private val gestureListener: GestureDetector.SimpleOnGestureListener

        private var scrollRunnable: Runnable? = null
        var gestureDetector: GestureDetectorCompat

        init {
            scheduleScroll.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, e: MotionEvent): Boolean {
                    // The touch listener may outlive the fragment view, so it does nothing once
                    // the view is gone.
                    if (view == null) return false
                    // The gesture start time is taken even when disabled, so it stays current for
                    // later use.
                    startGestureTime = System.currentTimeMillis()
                    if (!enabled) return false
                    gestureDetector.onTouchEvent(e)
                    // Returns false so the scroll view still handles the same events; the detector
                    // only observes them.
                    return false
                }
            })
            enabled = true
            startY = -1f
            prevY = startY
            startViewY = startY
            stretchStartPos = Pair(0f, 0f)
            stretchNeighborStartPos = Pair(0f, 0f)
            gestureListener = object : GestureDetector.SimpleOnGestureListener() {
                override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                    // Keeps the fling speed as the length of the velocity vector, e.g. (300, 400)
                    // gives 500.
                    flingVelocity = Math.sqrt((velocityX * velocityX + velocityY * velocityY).toDouble()).toInt()
                    return false
                }
            }
            gestureDetector = GestureDetectorCompat(context, gestureListener)
        }
    }

    private companion object {
        const val SCROLL_REGION_DP = 48f
        const val SCROLL_STEP_DP = 10f
    }
}
