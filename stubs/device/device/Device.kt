/*
 * Stand-in for the phone and the person holding it: drives a running activity under Robolectric the way a
 * person would (tap, long tap, type, back, drag, wait), lets the main looper and the app's background work
 * run until they settle, and prints what the screen shows, one line a visible view.
 */
package device

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.AdapterView
import android.widget.Checkable
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

class Device(val activity: Activity) {

    /** Runs the main looper, and waits for work the app does on other threads, for [millis] of real time. */
    fun settle(millis: Long = 600) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + millis
        do {
            looper.idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        looper.idle()
    }

    /** The windows on screen: the activity's first, then its dialogs, the topmost last. */
    fun windows(): List<View> {
        val global = WindowManagerGlobal.getInstance()
        return global.viewRootNames.mapNotNull { global.getRootView(it) }.filter { it.isShown }
            .sortedBy { it != activity.window.decorView }
    }

    private fun shown(root: View): List<View> {
        val views = mutableListOf<View>()
        fun walk(view: View) {
            if (!view.isShown) return
            views += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        return views
    }

    private fun idName(view: View): String? =
        if (view.id == View.NO_ID || view.id ushr 24 == 0) null
        else runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull()

    /** A view by its id name or, failing that, by its text, description or tag, in the topmost window first. */
    fun find(target: String): View {
        for (root in windows().reversed()) {
            val views = shown(root)
            views.firstOrNull { idName(it) == target }?.let { return it }
            views.firstOrNull { (it as? TextView)?.text?.toString().equals(target, true) }?.let { return it }
            views.firstOrNull { it.contentDescription?.toString().equals(target, true) }?.let { return it }
            views.firstOrNull { it.tag == target }?.let { return it }
        }
        throw IllegalArgumentException("nothing shown is called $target; the screen:\n${screen()}")
    }

    /** The text of a shown view, found as [find] finds it. */
    fun text(target: String) = (find(target) as TextView).text.toString()

    private fun clickable(view: View, long: Boolean): View {
        var v: View? = view
        while (v != null && !(if (long) v.isLongClickable else v.isClickable)) v = v.parent as? View
        return v ?: view
    }

    /** Taps a view, or the row of a list (a menu's, a spinner's) that holds it; a disabled view takes no tap. */
    fun tap(target: String) {
        val view = find(target)
        val row = generateSequence(view) { it.parent as? View }.firstOrNull { it.parent is AdapterView<*> }
        val list = row?.parent as? AdapterView<*>
        if (list != null && clickable(view, false) === list)
            list.getPositionForView(row).let { list.performItemClick(row, it, list.getItemIdAtPosition(it)) }
        else clickable(view, false).takeIf { it.isEnabled }?.performClick()
        settle()
    }

    /** Draws the window, as a phone does each frame, then puts a finger down and up at ([x], [y]) of a view. */
    fun tap(target: String, x: Float, y: Float) {
        val view = find(target)
        val root = view.rootView
        draw(root)
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            MotionEvent.obtain(time, time, action, at[0] + x, at[1] + y, 0).let { root.dispatchTouchEvent(it); it.recycle() }
        settle()
    }

    fun longTap(target: String) { clickable(find(target), true).takeIf { it.isEnabled }?.performLongClick(); settle() }

    fun type(target: String, text: String) {
        val field = find(target) as EditText
        field.requestFocus()
        field.setText(text)
        settle()
    }

    fun back() {
        val root = windows().last()
        root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        settle()
    }

    fun drag(target: String, dx: Float, dy: Float) {
        val view = find(target)
        val root = view.rootView
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, step: Float, time: Long) {
            val event = MotionEvent.obtain(down, time, action, x + dx * step, y + dy * step, 0)
            root.dispatchTouchEvent(event)
            event.recycle()
        }
        send(MotionEvent.ACTION_DOWN, 0f, down)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        for (i in 1..10) send(MotionEvent.ACTION_MOVE, i / 10f, down + 600 + i * 16L)
        send(MotionEvent.ACTION_UP, 1f, down + 800)
        settle()
    }

    /** The view as drawn, as a phone draws each frame: drawables get their bounds then. */
    fun draw(view: View) =
        Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

    fun shot(file: String) {
        FileOutputStream(File(file)).use { draw(windows().last()).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** One line a shown view that has an id or text: id name, class, text and state. */
    fun screen(): String = windows().joinToString("\n----\n") { root ->
        shown(root).mapNotNull { view ->
            val id = idName(view)
            val text = (view as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
            if (id == null && text == null) return@mapNotNull null
            listOfNotNull(
                id ?: "-", view.javaClass.simpleName, text?.let { "\"${it.replace("\n", " ")}\"" },
                (view as? Checkable)?.let { if (it.isChecked) "checked" else "unchecked" }, "selected".takeIf { view.isSelected },
                if (view.isEnabled) null else "disabled"
            ).joinToString(" ")
        }.joinToString("\n")
    }

    /** Runs one command line; returns false at an unknown command. */
    fun run(line: String): Boolean {
        val words = line.trim().split(Regex("\\s+"), limit = 3)
        when (words[0]) {
            "tap" -> line.trim().substringAfter(' ').let { target ->
                Regex("(.+) (-?[\\d.]+) (-?[\\d.]+)").matchEntire(target)?.destructured
                    ?.let { (view, x, y) -> tap(view, x.toFloat(), y.toFloat()) } ?: tap(target)
            }
            "longtap" -> longTap(line.trim().substringAfter(' '))
            "type" -> type(words[1], words.getOrElse(2) { "" })
            "back" -> back()
            "drag" -> words[2].split(' ').let { drag(words[1], it[0].toFloat(), it[1].toFloat()) }
            "wait" -> settle(words[1].toLong())
            "shot" -> shot(words[1])
            "screen", "" -> Unit
            else -> return false
        }
        return true
    }
}
