/*
 * Robolectric test that writes a line through Logger and opens LogActivity. It checks that the
 * text view shows the line, that the copy button puts the same text on the clipboard, and that
 * clear empties both the view and the log file.
 */
package com.obtavan.netnanny.utils

import android.content.ClipboardManager
import android.content.Context
import android.widget.TextView
import com.obtavan.netnanny.system.FileManager
import com.obtavan.netnanny.utils.logging.LogActivity
import com.obtavan.netnanny.utils.logging.Logger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.escapetech.zift.parent.R

@RunWith(RobolectricTestRunner::class)
class LogActivityTest {
    @Test
    fun showsCopiesAndClearsTheLog() {
        // The line is logged before the activity is built, so the text loaded at setup already
        // holds it; endsWith lets earlier lines stay in the file.
        Logger.logToFile("Tag", "first line")
        val activity = Robolectric.buildActivity(LogActivity::class.java).setup().get()
        val text = activity.findViewById<TextView>(R.id.logText)
        assertTrue(text.text.endsWith("Tag: first line\n"))

        activity.findViewById<TextView>(R.id.copyButton).performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(text.text.toString(), clipboard.primaryClip!!.getItemAt(0).text.toString())

        activity.findViewById<TextView>(R.id.clearButton).performClick()
        assertEquals("", text.text.toString())
        assertEquals("", FileManager.getLogFile().readText())
    }
}
