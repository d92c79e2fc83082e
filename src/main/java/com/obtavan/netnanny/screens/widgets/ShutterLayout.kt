/*
 * Implements a two-layer shutter: a front container slides down by the height of its front content
 * to uncover a back container, driven by drags or taps on two tongue views. Touch events from the
 * tongues update the front and back translations together, and releasing either snaps the layer
 * open or closed through a 250 ms animation. A global layout listener re-snaps both layers without
 * animation whenever the measured heights change. Every position change ends in updateVisibility,
 * which derives alpha, elevation and visibility from the front translation. The toolbar and front
 * fragments are placed at once, while the back fragment is built lazily on first expansion or
 * touch.
 */
package com.obtavan.netnanny.screens.widgets

import android.animation.ValueAnimator
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.obtavan.netnanny.screens.crop
import com.obtavan.netnanny.screens.normalize
import com.obtavan.netnanny.screens.visible

import ru.escapetech.zift.parent.R

/**
 * A front sheet that can be dragged or tapped via its tongues
 * to reveal the back content behind it.
 */

class ShutterLayout : FrameLayout
{

    // True between ACTION_DOWN and UP/CANCEL; ACTION_MOVE is ignored while false, and a
    // layout-driven re-snap clears it.
    private var listening  = false
    // Set once the finger has moved at least the system touch slop, which tells a drag apart from
    // a tap on release.
    private var touchSlop  = false
    private var startX     = 0
    private var startY     = 0
    private var backInitializer:(() -> Fragment)? = null
    private var isExpanded          = false
    private var elevationOriginal   = 0f
    private val animationInterpolator = DecelerateInterpolator()
    // -1 means unknown, so the next global layout always counts as a size change and re-snaps both
    // layers.
    private var lastEventsFrameHeight   = -1
    private var lastOverviewHeight      = -1

    private var listener: ShutterLayout.Listener? = null

    fun setListener(value: ShutterLayout.Listener?) { listener = value }

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs, defStyleAttr)
    }

    private fun init(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.widget_shutter_view, this)

        val viewAttrs = context.obtainStyledAttributes(attrs, R.styleable.ShutterLayout, defStyleAttr,  0)

        viewAttrs.recycle()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Kept so updateVisibility can fade the front content's elevation from this value down to
        // 0.
        findViewById<FrameLayout>(R.id.frontContent).let { front ->
            elevationOriginal = front.elevation
        }
        findViewById<LinearLayout>(R.id.frontContainer).let {
            // Mutating lets updateVisibility change this background's alpha without touching other
            // views that share the same drawable state.
            it.background.mutate()
        }
        // Applies the expanded flag that onRestoreInstanceState may already have set.
        setTongueExpanded(isExpanded )

        // some hacky measurement magic
        viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val lastFrontHeight = lastEventsFrameHeight
                val lastBackHeight = lastOverviewHeight

                // should reloaded fragment change the sizes of the overview-list and event-list,
                // we have to update our translation.

                lastEventsFrameHeight = findViewById<FrameLayout>(R.id.frontContent).height
                lastOverviewHeight = findViewById<LinearLayout>(R.id.backContainer).height

                // Any change in either height since the last layout means the stored translations
                // are stale, so both layers jump straight to their end positions.
                if (lastFrontHeight != findViewById<FrameLayout>(R.id.frontContent).height ||
                    lastBackHeight != findViewById<LinearLayout>(R.id.backContainer).height
                ) {
                    listening = false
                    animate()?.cancel()
                    if (isExpanded) {
                        findViewById<LinearLayout>(R.id.frontContainer).let {
                            // Expanded: the front is pushed down by its full content height and
                            // the back sits at 0; collapsed is the reverse, with the back shifted
                            // up by that height.
                            it.translationY = findViewById<FrameLayout>(R.id.frontContent).height.toFloat()
                        }
                        findViewById<LinearLayout>(R.id.backContainer).let {
                            it.translationY = 0f
                        }
                    } else {
                        findViewById<LinearLayout>(R.id.frontContainer).let {
                            it.translationY = 0f
                        }
                        findViewById<LinearLayout>(R.id.backContainer).let {
                            it.translationY = -findViewById<FrameLayout>(R.id.frontContent).height.toFloat()
                        }
                    }

                    updateVisibility()
                } else {
                    updateVisibility()
                }
            }
        })


        findViewById<ImageView>(R.id.tongueTop).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                return handleMotionEvent( event, true )
            }
        })

        findViewById<TextView>(R.id.tongueBottom).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                return handleMotionEvent( event, false )
            }
        })
    }


    override fun onSaveInstanceState(): Parcelable {
        val bundle = Bundle()
        // The super state and the expanded flag are stored under separate keys of one Bundle.
        bundle.putParcelable(STATE_SUPER, super.onSaveInstanceState())
        bundle.putBoolean(STATE_TONGUE, isExpanded)
        return bundle
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is Bundle) {
            isExpanded = state.getBoolean(STATE_TONGUE)
            super.onRestoreInstanceState(state.getParcelable(STATE_SUPER))
        }
    }

    // The initializer runs before the lookup, so the fragment is created even when no fragment
    // with id content exists and nothing is committed.
    public fun setToolbar(initializer:() -> Fragment ) {
        val toolbarFragment = initializer()
        val parent = (context as AppCompatActivity).supportFragmentManager
                .findFragmentById(R.id.content) ?: return
        val fragmentManager = parent.childFragmentManager

        // The fragment goes into the child manager of the fragment with id content, not into the
        // activity's manager.
        fragmentManager.beginTransaction()?.replace(R.id.toolbarContent, toolbarFragment)?.commit()
    }

    public fun setFront(initializer:() -> Fragment ) {
        val overviewFragment    = initializer()
        val parent              = (context as AppCompatActivity).supportFragmentManager
            .findFragmentById(R.id.content)
                ?: return
        val fragmentManager     = parent.childFragmentManager

        fragmentManager.beginTransaction()?.replace(R.id.frontContent, overviewFragment )?.commit()
    }

    public fun setBack(initializer:() -> Fragment ) {
        // Only stored here; initBack calls it later, so the back fragment is not built until first
        // needed.
        backInitializer = initializer
    }

    val isTongueExpanded: Boolean get() {
        return isExpanded
    }

    // Changes state without animation: resetting both heights to -1 makes the next global layout
    // snap the layers, and the listener is told with manual false.
    fun setTongueExpanded(expanded: Boolean ) {
        isExpanded = expanded
        lastEventsFrameHeight = -1
        lastOverviewHeight    = -1
        requestLayout()
        listener?.onShutterExpanded(expanded, false)

        if( expanded ) {
            // Posted so the back fragment is added after the current layout work rather than
            // during this call.
            post( object:Runnable {
                override fun run() {
                    initBack()
                }
            })
        }
    }

    private fun initBack() {
        val frameLayout = findViewById<FrameLayout>(R.id.backContent)

        // Skips when backContent already has child views or its manager already holds a fragment
        // there, so repeated calls from every touch add it at most once.
        if( frameLayout.childCount == 0 ) {
            backInitializer?.let { init ->
                init()?.let { back ->
                    (context as AppCompatActivity).supportFragmentManager
                        .findFragmentById(R.id.content)
                        ?.childFragmentManager
                        ?.let { fragmentManager ->

                            // only add the back fragment if none is attached yet
                            if( fragmentManager.findFragmentById(R.id.backContent) == null ) {
                                fragmentManager?.beginTransaction()?.replace(R.id.backContent, back )?.commit()
                            }
                        }
                }
            }
        }
    }


    public interface Listener {
        /**
         * Called when the shutter expands or collapses;
         * manual is true when the change was made by the user's touch.
         */
        fun onShutterExpanded( expanded:Boolean, manual:Boolean )
    }

    private fun updateVisibility() {
        // The ratio of front translation to front content height: 0 when closed, 1 when the front
        // has moved its full height, e.g. 200 of 400 gives 0.5.
        var shutterVisibilityFactor = findViewById<LinearLayout >(R.id.frontContainer).translationY / findViewById<FrameLayout>(R.id.frontContent).height
        shutterVisibilityFactor = crop(shutterVisibilityFactor)

        // Dividing by 0.1 stretches the first tenth of travel over the whole fade, e.g. 20 of 400
        // gives 0.05 and then 0.5 before crop; a NaN result, as from a zero height, falls back to
        // 1.
        val shutterIsMin = crop(shutterVisibilityFactor / 0.1f).let{
            if (it.isNaN()) null else it
        } ?: 1f

        // The front container is hidden only once the factor reaches 1.
        findViewById<LinearLayout >(R.id.frontContainer).visible( shutterVisibilityFactor < 1.0f )

        val isShutterOpening = shutterIsMin > 0.0f
        findViewById<FrameLayout>(R.id.backTitle).visible( isShutterOpening )
        findViewById<FrameLayout>(R.id.backTitle).alpha = shutterIsMin

        // The toolbar and front fade out as the back title fades in, with the same factor driving
        // both.
        findViewById<FrameLayout>(R.id.toolbarContent).alpha = 1 - shutterIsMin
        findViewById<LinearLayout >(R.id.frontContainer).alpha = 1 - shutterIsMin
        findViewById<FrameLayout>(R.id.frontContent).elevation = normalize(shutterIsMin, elevationOriginal, 0.0f )

        findViewById<LinearLayout >(R.id.frontContainer).background.alpha = normalize(shutterIsMin, 255, 0 )
    }

    private fun setupAndStartAnimation() {
        val viewTranslation = findViewById<LinearLayout >(R.id.frontContainer).translationY
        // Targets full front height when expanded and 0 when collapsed, starting from wherever the
        // drag left the front.
        var destination = if( isExpanded ) findViewById<FrameLayout>(R.id.frontContent).height.toFloat() else 0f

        animate()?.cancel()

        val animator = ValueAnimator.ofFloat( viewTranslation, destination )
        animator.duration       = 250
        animator.interpolator   = animationInterpolator
        animator.addUpdateListener(object: ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                findViewById<LinearLayout >(R.id.frontContainer).translationY = animation.animatedValue as Float
                // The back container is kept exactly one front-height above the front container on
                // every frame, then visibility is recomputed.
                findViewById<LinearLayout >(R.id.backContainer).translationY = (animation.animatedValue as Float) - findViewById<FrameLayout>(R.id.frontContent).height
                updateVisibility()
            }
        })
        animator.start()
    }

    private fun handleMotionEvent( event:MotionEvent, topBar:Boolean ): Boolean {
        var old = isExpanded

        // Every touch, including a plain down, schedules initBack so the back fragment exists
        // before the back can be seen.
        post( object:Runnable {
            override fun run() {
                initBack()
            }
        })

        when( event.actionMasked ) {
            MotionEvent.ACTION_DOWN -> {
                animate()?.cancel()

                listening   = true
                touchSlop   = false
                startX      = event.x.toInt()
                startY      = event.y.toInt()
            }
            MotionEvent.ACTION_MOVE -> {
                if( listening == true ) {
                    // Straight-line distance from the down point, compared with the scaled touch
                    // slop for this display.
                    val distance = Math.sqrt( Math.pow((startX - event.x).toDouble(), 2.0) + Math.pow((startY - event.y).toDouble(), 2.0) )
                    val config = ViewConfiguration.get(context)

                    if( distance >= config.scaledTouchSlop ) {
                        touchSlop = true
                    }

                    val currentValue = findViewById<LinearLayout >(R.id.frontContainer).translationY
                    // The offset is measured from the down point with integer division, e.g. start
                    // 100 and y 141 adds 20 to the current translation on this move.
                    var newValue = currentValue + (event.y.toInt() - startY) / 2

                    // check boundaries
                    if( newValue > findViewById<FrameLayout>(R.id.frontContent).height ) {
                        newValue = findViewById<FrameLayout>(R.id.frontContent).height.toFloat()
                    } else if( newValue < 0 ) {
                        newValue = 0f
                    }

                    if( currentValue != newValue ) {
                        findViewById<LinearLayout >(R.id.frontContainer).translationY = newValue
                        findViewById<LinearLayout >(R.id.backContainer).translationY = newValue - findViewById<FrameLayout>(R.id.frontContent).height
                        updateVisibility()
                    }
                }
            }
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_UP -> {
                listening = false
                old = isExpanded

                // A tap with no drag sets state by tongue on UP: the top tongue expands, the
                // bottom collapses; a cancelled tap keeps the state.
                if( !touchSlop ) {
                    if( event.actionMasked == MotionEvent.ACTION_UP ) {
                        isExpanded = topBar
                    }
                } else {
                    val currentValue = findViewById<LinearLayout >(R.id.frontContainer).translationY
                    // After a drag, a 10 percent threshold applies: with height 400 an expanded
                    // shutter stays open at 360 or more, and a collapsed one opens at 40 or more.
                    isExpanded = if( isExpanded ) currentValue >= findViewById<FrameLayout>(R.id.frontContent).height * (1-0.1f) else currentValue >= findViewById<FrameLayout>(R.id.frontContent).height * 0.1f
                }

                // The listener hears only real changes, with manual true, but the snap animation
                // runs either way.
                if( old != isExpanded ) {
                    listener?.onShutterExpanded(isExpanded, true)
                }
                setupAndStartAnimation()
            }
            else -> return false
        }
        // Returning true keeps the tongue receiving the rest of the gesture; other actions return
        // false.
        return true
    }

    fun setNoConnectionVisible( value:Boolean ) {
        // Shows exactly one of the no-connection view and the overview text.
        findViewById<LinearLayout>(R.id.noConnectionOverview).visible( value )
        findViewById<TextView>(R.id.overview).visible( !value )
    }

    companion object {
        private val STATE_SUPER = "ShutterLayout:super"
        private val STATE_TONGUE = "ShutterLayout:tongue"
    }

}
