/*
 * Screen that shows the contents of Logger's file, lets the user clear it and copies the displayed
 * text to the clipboard. All reading, deleting and clipboard work happens synchronously on the
 * main thread in onCreate and the click listeners.
 */
package com.obtavan.netnanny.utils.logging

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.obtavan.netnanny.utils.delay
import ru.escapetech.zift.parent.R

class LogActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log)
        findViewById<TextView>(R.id.logText).text = Logger.readLog()
        // Deferring through delay runs the scroll on the main thread a moment after onCreate, when
        // the ScrollView has not yet been measured.
        delay(1){
            findViewById<ScrollView>(R.id.scrollView).scrollTo(0, findViewById<ScrollView>(R.id.scrollView).height)
        }
        findViewById<Button>(R.id.clearButton).setOnClickListener {
            // Deletes the file first, then empties the view, so the screen matches the file.
            Logger.clearLog()
            findViewById<TextView>(R.id.logText).text = ""
        }
        findViewById<Button>(R.id.copyButton).setOnClickListener {
            try {
                // Any exception during copying is caught and ignored, so no toast appears in that
                // case.
                val clipboard: ClipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("log", findViewById<TextView>(R.id.logText).text)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
            }
        }
    }
}
