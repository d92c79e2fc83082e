/*
 * Robolectric tests that build four of the app's custom widgets on a themed context and drive each
 * one by clicks or raw touch events, checking the values and callbacks it gives. Each test makes
 * its own widget, so no state is shared.
 */
package com.obtavan.netnanny.screens.widgets

import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.escapetech.zift.parent.R

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {

    /**
     * A getter, so each read wraps the Robolectric application in AppTheme anew.
     */
    private val context get() = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)

    @Test
    fun steppedTimePickerKeepsTimeOnItsSteps() {
        // Out-of-range values are expected to land on the grid: hour 25 clamps to 23, and minute
        // 37 becomes 30, a multiple of the 15-minute step set first.
        val picker = SteppedTimePicker(context).apply { step = 15; hour = 25; minute = 37 }
        assertEquals(23, picker.hour)
        assertEquals(30, picker.minute)
    }

    @Test
    fun numPadSendsDigitsAndBackspace() {
        val pad = NumPadView(context)
        val typed = mutableListOf<Int>()
        var backspaces = 0
        pad.setOnNumClickListener { typed += it }
        pad.setOnBackspaceClickListener { backspaces++ }
        // The test expects child 0 to type 1, child 4 to type 5, child 10 to type 0 and child 11
        // to be backspace.
        listOf(0, 4, 10, 11).forEach { pad.getChildAt(it).performClick() }
        assertEquals(listOf(1, 5, 0), typed)
        assertEquals(1, backspaces)
        pad.isNotClickable = true
        assertFalse(pad.getChildAt(10).isEnabled)
    }

    @Test
    fun actionBarLeftButtonReachesItsHandler() {
        val bar = CustomActionBar(context)
        var clicks = 0
        bar.setOnLeftClicked { clicks++ }
        bar.findViewById<View>(R.id.leftButton).performClick()
        assertEquals(1, clicks)
    }

    @Test
    fun timeSetterStepsByQuarterHoursUpToADay() {
        val setter = TimeSetterView(context)
        val changes = mutableListOf<Int>()
        setter.onTimeChangedListener = { changes += it }
        // 1430 is one quarter hour short of 1440, so a single plus press, sent as raw down and up
        // events, should reach that cap and disable plus.
        setter.suggestNewTimeValue(1430)
        val plus = setter.findViewById<View>(R.id.plus)
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        assertEquals(listOf(1440), changes)
        assertFalse(plus.isEnabled)
    }
}
