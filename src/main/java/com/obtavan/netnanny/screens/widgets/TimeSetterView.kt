/*
 * A plus and minus stepper for a minute count between 0 and 1440, shown as hours and minutes or as
 * the unlimited label. Pressing a button runs a self-reposting runnable that steps the value by 15
 * and notifies the listener, speeding up while the button is held; releasing removes it. Each
 * value change passes through the clamping setter, which refreshes the label, fades it in and
 * re-gates the buttons, and that gating can stop a running repeat.
 */
package com.obtavan.netnanny.screens.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.obtavan.netnanny.screens.toHourAndMinutes

import kotlin.math.max

import ru.escapetech.zift.parent.R

class TimeSetterView : FrameLayout {

    /**
     * Clamped to 0..1440, and 1440 itself is displayed as the unlimited label rather than as a
     * time.
     */
    var timeValue: Int = 0
        internal set(value) {
            field = value.coerceIn(MIN_VALUE, MAX_VALUE)
            updateTimeValue()
        }

    var isUnlimited: Boolean = false
        set(value) {
            // While unlimited the text stays at alpha 0, because animateAlpha skips the fade in
            // that case; clearing the flag lets it fade back in over 250 ms.
            if (value) {
                val textView = findViewById<TextView>(R.id.text)
                textView.alpha = 0f
            }

            field = value
            updateTimeValue()
        }

    var onTimeChangedListener: ((Int) -> Unit)? = null

    private var timeChanging = false  // true - changing time while button is pressed
    private var increasing = true  // true - we're increasing, false - decreasing
    private var delay: Long = 0

    // Steps the time by 15 minutes and reschedules itself with a shrinking delay while the button is held
    private val changeTimeRunnable = object : Runnable {
        override fun run() {
            timeValue = timeValue + if (increasing) 15 else -15
            onTimeChangedListener?.invoke(timeValue)
            // The delay shrinks by a sixth each step, with a 50 ms floor: 500 becomes 416, then
            // 346, then 288, and so on.
            delay = max(delay * 5 / 6, 50L)

            // The setter above may already have stopped the repeat at a bound: holding plus at
            // 1425 reaches 1440, disables plus and clears timeChanging. This check then keeps the
            // runnable from reposting after removeCallbacks ran, though the listener still
            // receives 1440.
            if (timeChanging) {
                postDelayed(this, delay)
            }
        }
    }

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context, attrs, defStyleAttr)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun init(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
            R.layout.widget_time_setter_view,
            this
        )

        findViewById<ImageView>(R.id.minus).apply {
            setOnTouchListener { _, event: MotionEvent ->
                handleTouch(event, false)
            }
        }

        findViewById<ImageView>(R.id.plus).apply {
            setOnTouchListener { _, event: MotionEvent ->
                handleTouch(event, true)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun handleTouch(event: MotionEvent, isPlusButton: Boolean): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> startTimeChange(isPlusButton)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> stopTimeChange()
        }

        return false  // true - we consumed the event, false - not
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Re-evaluates which buttons are enabled, so disabling the view also stops a held repeat.
        updateState()
    }

    private fun startTimeChange(increasing: Boolean) {
        // A second press while one is held is ignored, so the first direction keeps running.
        if (!timeChanging) {
            this.increasing = increasing
            delay = 500L
            timeChanging = true
            // The first step is applied at once on press, and the next follows after the shrunken
            // delay.
            changeTimeRunnable.run()
        }
    }

    private fun stopTimeChange() {
        timeChanging = false
        removeCallbacks(changeTimeRunnable)
    }

    private fun updateState() {
        val enableMinus = isEnabled && (timeValue > 0) && !isUnlimited
        findViewById<ImageView>(R.id.minus).isEnabled = enableMinus

        val enablePlus = isEnabled && (timeValue < MAX_VALUE) && !isUnlimited
        findViewById<ImageView>(R.id.plus).isEnabled = enablePlus

        // A held button stops repeating once either button is disabled, at a bound or when the
        // view is disabled or unlimited.
        if ((!enablePlus || !enableMinus) && timeChanging) {
            stopTimeChange()
        }
    }

    fun suggestNewTimeValue(time: Int) {
        // External values are dropped while a button is held, so they don't fight the user's
        // stepping.
        if (!timeChanging) {
            timeValue = time
        }
    }

    private fun updateTimeValue() {
        findViewById<TextView>(R.id.text).text =
            if (!isUnlimited && timeValue < MAX_VALUE) {
                timeValue.toHourAndMinutes(context!!, true)
            } else {
                context.getString(R.string.unlimited)
            }

        animateAlpha()
        updateState()
    }

    private fun animateAlpha() {
        if (findViewById<TextView>(R.id.text).alpha < 1f && !isUnlimited) {
            findViewById<TextView>(R.id.text)
                .animate()
                .alpha(1f)
                .setDuration(250)
                .start()
        }
    }

    companion object {
        private const val MIN_VALUE = 0
        private const val MAX_VALUE = 1440
    }
}
