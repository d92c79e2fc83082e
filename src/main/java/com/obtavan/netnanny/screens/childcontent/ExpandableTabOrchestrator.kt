/*
 * Drives a drag-to-expand panel: touches on either tongue view resize spaceDonator between
 * defaultHeight, its natural height, and minHeight, the top inset, and each release animates to
 * the opposite state. While the height changes, updateVisibility derives a fraction from it that
 * fades spaceDonator's children and cross-fades the two tongues, and tongueBottom is shifted up by
 * the height lost. When the animation ends, ExpandListener learns the new state, the final height
 * is fixed and the children's alpha is set to 1 or 0. A zero height at construction defers reading
 * both heights to the first global layout.
 */
package com.obtavan.netnanny.screens.childcontent

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator

import com.obtavan.netnanny.screens.crop
import com.obtavan.netnanny.screens.getAbsoluteParent
import com.obtavan.netnanny.screens.normalize
import com.obtavan.netnanny.screens.visible

import kotlin.math.pow
import kotlin.math.sqrt

class ExpandableTabOrchestrator(
    private val expandListener: ExpandListener,
    private val tongueBottom: View,
    private val tongueTop: View,
    private val spaceDonator: View
) {
    /**
     * Target state: flipped on every release and read when the animation ends, so it names the
     * state being animated toward rather than the current height.
     */
    var tongueExpanded = false
    
    /**
     * True between ACTION_DOWN and release; move events are ignored while it is false.
     */
    var tongueListening = false
    private var startX = 0
    private var startY = 0
    private var touchSlop = false
    private val animationInterpolator = DecelerateInterpolator()
    /**
     * An UNSPECIFIED spec lets measure report the content's natural height regardless of the fixed
     * height set while dragging.
     */
    private val spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    private var animator: ValueAnimator? = null
    private var initialElevation = 0f
    private var defaultHeight = 0
    /**
     * Expanded height; the panel shrinks to the top inset, or to 0 when no inset consumer is
     * found.
     */
    private var minHeight = 0
    
    private fun getContext(): Context = tongueTop.context
    
    init {
        tongueTop.setOnTouchListener { _, event -> handleMotionEvent(event, true) }
        tongueBottom.setOnTouchListener { _, event -> handleMotionEvent(event, false) }
        
        // The height is 0 before the first layout pass, and that case starts the deferred read
        // below.
        defaultHeight = spaceDonator.height
        minHeight = getTopInset()
        
        if (defaultHeight == 0) {
            spaceDonator.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Waits for a non-zero height, then removes itself so the heights are captured
                    // only once.
                    if (spaceDonator.height > 0) {
                        defaultHeight = spaceDonator.height

                        spaceDonator.viewTreeObserver.removeOnGlobalLayoutListener(this)

                        minHeight = getTopInset()
                    }
                }
            })
        }
    }

    /**
     * Forces the collapsed target whatever the current state is and animates back to
     * defaultHeight.
     */
    fun collapseTab() {
        animator?.cancel()
        tongueExpanded = false
        setupAndStartAnimation()
    }
    
    private fun getTopInset(): Int {
        //We are consuming insets on a random parent of container,
        //As long as someone consumes them - we're happy
        val parent: View? = spaceDonator.getAbsoluteParent()
        
        if (parent == null) {
            return 0
        } else {
            //right now we hardcode some key value 
            return parent.findViewWithTag<View>("topInsetConsumer")?.paddingTop
                ?: let {
                0
            }
        }
    }
    
    private fun setupAndStartAnimation() {
        // Starts from the current, possibly dragged, height so the animation continues from where
        // the finger let go.
        val initialHeight = spaceDonator.height

        spaceDonator.measure(spec, spec)
        // Re-measuring refreshes defaultHeight to the content's present natural height before the
        // target is chosen.
        defaultHeight = spaceDonator.measuredHeight
        val targetHeight = if (tongueExpanded) minHeight else defaultHeight

        // Cancelling first keeps two animators from writing the layout height at once.
        animator?.cancel()

        animator = ValueAnimator.ofInt(initialHeight, targetHeight).apply {
            duration = 250

            interpolator = animationInterpolator

            addUpdateListener { animator ->
                spaceDonator.layoutParams.height = animator.animatedValue as Int
                spaceDonator.requestLayout()

                // The offset is 0 at full height and negative by the height lost, e.g. default 300
                // and height 200 give -100, so tongueBottom follows the panel's edge.
                tongueBottom.translationY = (spaceDonator.height - defaultHeight).toFloat()

                updateVisibility()
            }

            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)

                    // The listener hears the final state before the tongues and children are
                    // updated.
                    expandListener.onExpanded(tongueExpanded)
                    if (!tongueExpanded) {
                        visible(tongueTop, false)
                        visible(tongueBottom, true)

                        expandListener.setCollapsed(true)

                        // WRAP_CONTENT replaces the last animated fixed value so the collapsed
                        // panel follows its content's size again.
                        spaceDonator.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        spaceDonator.requestLayout()

                        tongueBottom.translationY = (spaceDonator.height - defaultHeight).toFloat()

                        val container: ViewGroup? = spaceDonator as? ViewGroup

                        val views: MutableList<View?> = java.util.ArrayList()

                        if (container != null) {
                            for (i in 0 until container.childCount) {
                                views.add(container.getChildAt(i))
                            }
                        }

                        for (view in views) {
                            view?.alpha = 1f
                        }

                    } else {
                        visible(tongueTop, true)
                        visible(tongueBottom, false)

                        // Pinned to minHeight so the panel stays expanded after the animation.
                        spaceDonator.layoutParams.height = minHeight
                        expandListener.setCollapsed(false)

                        spaceDonator.requestLayout()

                        tongueBottom.translationY = (spaceDonator.height - defaultHeight).toFloat()

                        val container: ViewGroup? = spaceDonator as? ViewGroup

                        val views: MutableList<View?> = java.util.ArrayList()

                        if (container != null) {
                            for (i in 0 until container.childCount) {
                                views.add(container.getChildAt(i))
                            }
                        }

                        for (view in views) {
                            view?.alpha = 0f
                        }

                    }
                }
            })
        }

        animator?.start()
    }

    private fun updateVisibility() {
        val fraction = getFraction()
        // If getFraction returns NaN, the panel is treated as fully expanded.
        val scaledFraction = (if (fraction.isNaN()) 1f else fraction)

        // Children fade out over the first half of the travel: fraction 0 gives 1, 0.25 gives 0.5,
        // and from 0.5 upward the raw value is 0 or negative before crop.
        val alpha = (1 - scaledFraction * 2).crop()

        val container: ViewGroup? = spaceDonator as? ViewGroup

        val views: MutableList<View?> = java.util.ArrayList()

        if (container != null) {
            for (i in 0 until container.childCount) {
                views.add(container.getChildAt(i))
            }
        }

        for (view in views) {
            view?.alpha = alpha
        }

        // The top tongue fades in only over the last 40%: below 0.6 it stays at 0.01, 0.8 gives
        // (0.8 - 0.6) / 0.4 = 0.5, and 1 gives 1.
        val expandFraction = 
                if (fraction < .6) .01f 
                else (fraction - .6f) / .4f
        
        val scaledExpandFraction = if (expandFraction.isNaN()) 1f else expandFraction

        val collapseFraction = 1 - scaledExpandFraction

        // Below the 0.6 threshold collapseFraction is 0.99, so only tongueBottom shows; in between
        // both tongues are visible with alphas that add up to 1.
        visible(tongueBottom, collapseFraction > .02f)
        visible(tongueTop, scaledExpandFraction > .02f)

        tongueTop.alpha = scaledExpandFraction
        tongueBottom.alpha = collapseFraction

        tongueBottom.elevation = normalize(scaledExpandFraction, initialElevation, 0f)
    }

    /**
     * Gives 0 at full defaultHeight and rises toward 1 as the height nears minHeight; e.g. default
     * 300, min 50 and height 175 give 1 - 125 / 300 ≈ 0.58.
     */
    private fun getFraction() =
        1 - (spaceDonator.height - minHeight).toFloat().div(defaultHeight).crop()

    @SuppressLint("ClickableViewAccessibility")
    private fun handleMotionEvent(event: MotionEvent, expandOnRelease: Boolean) = when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
            // Stops a running animation so the finger takes over from the current height.
            animator?.cancel()
            tongueListening = true
            touchSlop = false
            startX = event.x.toInt()
            startY = event.y.toInt()

            true
        }
        MotionEvent.ACTION_MOVE -> {
            if (tongueListening) {

                val distance = sqrt((startX - event.x).toDouble().pow(2.0) +
                        (startY - event.y).toDouble().pow(2.0))

                val configuration = ViewConfiguration.get(getContext())

                if (distance >= configuration.scaledTouchSlop) {
                    touchSlop = true
                }

                val oldHeight = spaceDonator.height
                val newBottomCandidate =
                    event.y.toInt() + tongueBottom.translationY.toInt() - startY
                // Clamps the new height to minHeight..defaultHeight; e.g. default 300, min 50: a
                // candidate of -400 gives max(-100, 50) = 50, and +20 gives min(300, 320) = 300.
                val topBoundary = Math.max(defaultHeight + newBottomCandidate, minHeight)
                val bottomBoundary = Math.min(defaultHeight, topBoundary)

                // Skips layout work when the clamped height has not changed.
                if (oldHeight != bottomBoundary) {
                    spaceDonator.layoutParams.height = bottomBoundary

                    spaceDonator.requestLayout()

                    tongueBottom.translationY = (bottomBoundary - defaultHeight).toFloat()

                    updateVisibility()
                }

            }

            true
        }
        
        MotionEvent.ACTION_CANCEL,
        MotionEvent.ACTION_UP -> {
            tongueListening = false

            // Every release or cancel toggles the target, even after a tiny drag, and the
            // animation covers the rest of the way.
            tongueExpanded = !tongueExpanded

            setupAndStartAnimation()
            
            true
        }
        
        else -> false
    }


    /**
     * Implemented by the owner to learn the final state after each animation; setCollapsed always
     * receives the opposite of the value given to onExpanded.
     */
    interface ExpandListener {
        fun onExpanded(value: Boolean)

        fun setCollapsed(value: Boolean)
    }
    
}
