package com.obtavan.netnanny.screens.widgets

import android.view.ContextThemeWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.escapetech.zift.parent.R

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {

    private val context get() = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)

    @Test
    fun steppedTimePickerKeepsTimeOnItsSteps() {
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
        listOf(0, 4, 10, 11).forEach { pad.getChildAt(it).performClick() }
        assertEquals(listOf(1, 5, 0), typed)
        assertEquals(1, backspaces)
        pad.isNotClickable = true
        assertFalse(pad.getChildAt(10).isEnabled)
    }
}
