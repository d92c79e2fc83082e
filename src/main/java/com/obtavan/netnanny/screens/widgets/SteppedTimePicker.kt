/*
 * Provides a time entry built from hour, minute and AM/PM NumberPickers laid out in a row, with a
 * colon between hour and minute. It keeps the time as a 24-hour hour and a minute rounded down to
 * a multiple of step. The hour picker always indexes 0..23, and in 12-hour mode only its labels
 * change. The minute picker indexes step-sized slots, and the meridiem picker indexes 0 for AM and
 * 1 for PM. User scrolls pass through the hour and minute setters, which write back to the
 * pickers, and then notify onTimeChangedListener. Setting the properties from code does not
 * notify.
 */
package com.obtavan.netnanny.screens.widgets

import android.content.Context
import android.text.InputFilter
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView

import androidx.core.widget.TextViewCompat

import com.obtavan.netnanny.screens.dp

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlin.math.max
import kotlin.math.min

class SteppedTimePicker : LinearLayout {

    private val hourPicker = NumberPicker(context)
    private val minutePicker = NumberPicker(context)
    private val meridiemPicker = NumberPicker(context)

    /**
     * Localised AM and PM labels at indexes 0 and 1, shown by the meridiem picker's formatter.
     */
    internal val meridiem: List<String>
    internal val is24HourFormat: Boolean

    /**
     * Receives this picker, the 24-hour hour and the minute after a user change in any of the
     * three pickers.
     */
    var onTimeChangedListener: ((SteppedTimePicker, hour: Int, minute: Int) -> Unit)? = null

    var hour: Int = 0
        set(value) {
            // Clamps to 0..23, then syncs both pickers. Hour 15 selects hour index 15 and meridiem
            // index 1.
            field = max(0, min(23, value))
            hourPicker.value = field
            meridiemPicker.value = field / 12
        }

    var minute: Int = 0
        set(value) {
            // Clamps, then rounds down to the step. With step 15, 47 becomes 45 and the minute
            // picker index becomes 3.
            field = max(0, min(59, value)) / step * step
            minutePicker.value = field / step
        }

    var step: Int = 1
        set(value) {
            field = value
            // Gives 60 / step slots, so step 15 gives indexes 0..3 labelled 0, 15, 30, 45. A step
            // of 0 throws on the division, and a step that does not divide 60 leaves the last slot
            // short of the hour's end.
            minutePicker.maxValue = 60 / value - 1
            // Re-applies the current minute with the new step so it is re-clamped and
            // re-rounded; index 2 at step 15 becomes minute 30 at step 10.
            minute = minute
        }

    constructor(context: Context) : super(context) {

        val calendar = Calendar.getInstance()
        // Formats a morning hour (6) and an evening hour (18) with the "a" pattern to get the
        // locale's own AM and PM labels.
        val meridiemFormat = SimpleDateFormat("a", Locale.getDefault())

        calendar[Calendar.HOUR_OF_DAY] = 6
        val am = meridiemFormat.format(calendar.timeInMillis)

        calendar[Calendar.HOUR_OF_DAY] = 18
        val pm = meridiemFormat.format(calendar.timeInMillis)

        meridiem = listOf(am, pm)

        // Read once here, so a later change to the system setting does not reach an existing
        // picker.
        is24HourFormat = android.text.format.DateFormat.is24HourFormat(context)

        fixNumberPicker(hourPicker)
        fixNumberPicker(minutePicker)
        fixNumberPicker(meridiemPicker)

        hourPicker.minValue = 0
        hourPicker.maxValue = 23

        minutePicker.minValue = 0
        // step is still 1 at this point, so there are 60 slots until step is set.
        minutePicker.maxValue = 60 / step - 1

        meridiemPicker.minValue = 0
        meridiemPicker.maxValue = 1

        // In 12-hour mode, 0 and 12 show as 12 and 13 shows as 1. The AM/PM picker tells the two
        // halves of the day apart.
        hourPicker.setFormatter { value ->
            val v = if (is24HourFormat) value else (value % 12).let {
                if (it == 0) 12 else it
            }

            v.toString()
        }
        // Reads step at format time, so the labels follow later step changes.
        minutePicker.setFormatter { value -> (value * step).toString() }
        meridiemPicker.setFormatter { value -> meridiem[value] }

        // Going through the hour setter also moves the meridiem picker, so scrolling from 11 to 12
        // switches it to PM.
        hourPicker.setOnValueChangedListener { _, _, newVal ->
            if (hour != newVal) {
                hour = newVal
                callOnTimeChangedListener()
            }
        }

        minutePicker.setOnValueChangedListener { _, _, newVal ->
            val min = newVal * step
            if (minute != min) {
                minute = min
                callOnTimeChangedListener()
            }
        }

        meridiemPicker.setOnValueChangedListener { _, _, newVal ->
            val newHour = hour % 12 + newVal * 12
            if (hour != newHour) {
                hour = newHour

                callOnTimeChangedListener()
            }
        }

        val padding = context.dp(16f).toInt()

        val separator = TextView(context)
        TextViewCompat.setTextAppearance(separator, android.R.style.TextAppearance_Material_Body1)
        separator.gravity = Gravity.CENTER
        separator.text = ":"

        // The three pickers share the width equally through weight 1, and the separator takes a
        // fixed width equal to padding.
        addView(hourPicker, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        addView(separator, LayoutParams(padding, LayoutParams.MATCH_PARENT))
        addView(minutePicker, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        addView(meridiemPicker, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))

        (meridiemPicker.layoutParams as LayoutParams).marginStart = padding

        // GONE removes the meridiem picker from layout, so the hour and minute pickers split the
        // whole width.
        meridiemPicker.visibility = if (is24HourFormat) View.GONE else View.VISIBLE
    }

    /**
     * Repeats the one-argument constructor's setup. A change to that setup must be copied into
     * every constructor.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

        val calendar = Calendar.getInstance()
        val meridiemFormat = SimpleDateFormat("a", Locale.getDefault())

        calendar[Calendar.HOUR_OF_DAY] = 6
        val am = meridiemFormat.format(calendar.timeInMillis)

        calendar[Calendar.HOUR_OF_DAY] = 18
        val pm = meridiemFormat.format(calendar.timeInMillis)

        meridiem = listOf(am, pm)

        is24HourFormat = android.text.format.DateFormat.is24HourFormat(context)

        fixNumberPicker(hourPicker)
        fixNumberPicker(minutePicker)
        fixNumberPicker(meridiemPicker)

        hourPicker.minValue = 0
        hourPicker.maxValue = 23

        minutePicker.minValue = 0
        minutePicker.maxValue = 60 / step - 1

        meridiemPicker.minValue = 0
        meridiemPicker.maxValue = 1

        hourPicker.setFormatter { value ->
            val v = if (is24HourFormat) value else (value % 12).let {
                if (it == 0) 12 else it
            }

            v.toString()
        }
        minutePicker.setFormatter { value -> (value * step).toString() }
        meridiemPicker.setFormatter { value -> meridiem[value] }

        hourPicker.setOnValueChangedListener { _, _, newVal ->
            if (hour != newVal) {
                hour = newVal
                callOnTimeChangedListener()
            }
        }

        minutePicker.setOnValueChangedListener { _, _, newVal ->
            val min = newVal * step
            if (minute != min) {
                minute = min
                callOnTimeChangedListener()
            }
        }

        meridiemPicker.setOnValueChangedListener { _, _, newVal ->
            val newHour = hour % 12 + newVal * 12
            if (hour != newHour) {
                hour = newHour

                callOnTimeChangedListener()
            }
        }

        val padding = context.dp(16f).toInt()

        val separator = TextView(context)
        TextViewCompat.setTextAppearance(separator, android.R.style.TextAppearance_Material_Body1)
        separator.gravity = Gravity.CENTER
        separator.text = ":"

        addView(hourPicker, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        addView(separator, LayoutParams(padding, LayoutParams.MATCH_PARENT))
        addView(minutePicker, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        addView(meridiemPicker, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))

        (meridiemPicker.layoutParams as LayoutParams).marginStart = padding

        meridiemPicker.visibility = if (is24HourFormat) View.GONE else View.VISIBLE
    }

    /**
     * Third copy of the same setup, including the defStyleAttr.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {

        val calendar = Calendar.getInstance()
        val meridiemFormat = SimpleDateFormat("a", Locale.getDefault())

        calendar[Calendar.HOUR_OF_DAY] = 6
        val am = meridiemFormat.format(calendar.timeInMillis)

        calendar[Calendar.HOUR_OF_DAY] = 18
        val pm = meridiemFormat.format(calendar.timeInMillis)

        meridiem = listOf(am, pm)

        is24HourFormat = android.text.format.DateFormat.is24HourFormat(context)

        fixNumberPicker(hourPicker)
        fixNumberPicker(minutePicker)
        fixNumberPicker(meridiemPicker)

        hourPicker.minValue = 0
        hourPicker.maxValue = 23

        minutePicker.minValue = 0
        minutePicker.maxValue = 60 / step - 1

        meridiemPicker.minValue = 0
        meridiemPicker.maxValue = 1

        hourPicker.setFormatter { value ->
            val v = if (is24HourFormat) value else (value % 12).let {
                if (it == 0) 12 else it
            }

            v.toString()
        }
        minutePicker.setFormatter { value -> (value * step).toString() }
        meridiemPicker.setFormatter { value -> meridiem[value] }

        hourPicker.setOnValueChangedListener { _, _, newVal ->
            if (hour != newVal) {
                hour = newVal
                callOnTimeChangedListener()
            }
        }

        minutePicker.setOnValueChangedListener { _, _, newVal ->
            val min = newVal * step
            if (minute != min) {
                minute = min
                callOnTimeChangedListener()
            }
        }

        meridiemPicker.setOnValueChangedListener { _, _, newVal ->
            val newHour = hour % 12 + newVal * 12
            if (hour != newHour) {
                hour = newHour

                callOnTimeChangedListener()
            }
        }

        val padding = context.dp(16f).toInt()

        val separator = TextView(context)
        TextViewCompat.setTextAppearance(separator, android.R.style.TextAppearance_Material_Body1)
        separator.gravity = Gravity.CENTER
        separator.text = ":"

        addView(hourPicker, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        addView(separator, LayoutParams(padding, LayoutParams.MATCH_PARENT))
        addView(minutePicker, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        addView(meridiemPicker, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))

        (meridiemPicker.layoutParams as LayoutParams).marginStart = padding

        meridiemPicker.visibility = if (is24HourFormat) View.GONE else View.VISIBLE
    }

    /**
     * Called only by the picker listeners, after the setters have stored the new value, so the
     * listener sees the clamped and rounded time.
     */
    internal fun callOnTimeChangedListener() {
        onTimeChangedListener?.invoke(this, hour, minute)
    }

    // Drops the input filters of the picker's inner text field so formatted values are accepted.
    private fun fixNumberPicker(numberPicker: NumberPicker) {
        // Reaches a private field of the platform NumberPicker by name. If the field is missing or
        // not a TextView, the empty catch leaves that picker as it was.
        try {
            val method = NumberPicker::class.java.getDeclaredField("mInputText")
            method.isAccessible = true
            val inputText = method[numberPicker] as TextView
            // An empty array removes every filter, including those that would reject text such as
            // the AM/PM labels.
            inputText.filters = arrayOfNulls<InputFilter>(0)
        } catch (e: Throwable) {
        }
    }
}
