/*
 * Checks the weekly schedule screen: it renders the view with native graphics and reads pixel
 * colours per day column, then edits a day, copies it, and saves or discards. `openSchedule`
 * reaches the schedule through the avatar. `dayX` finds a day's column through the drawable's own
 * hit testing, so taps and pixel reads line up with what is drawn. After saving, the stored time
 * blocks in the users table are compared day by day.
 */
package com.obtavan.netnanny.screens.schedule

import android.view.ViewGroup
import android.widget.ScrollView
import androidx.core.content.ContextCompat
import com.obtavan.netnanny.screens.ScheduleDrawable
import com.obtavan.netnanny.screens.scheduleedit.ScheduleEditContract.TimeBlock
import device.Device
import device.phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.escapetech.zift.parent.R

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScheduleJobsTest {
    private fun openSchedule(device: Device) {
        device.tap("OK")
        device.tap("userAvatar")
        device.settle(1000)
        device.tap("roundFrame")
        device.tap("editSchedule")
    }

    private fun dayX(device: Device, day: Int): Float {
        val v = device.find("schedule")
        // Renders the view before hit testing, so the drawable has been drawn at the view's size.
        device.draw(v)
        // Averages every x whose middle-height point the drawable maps to the given day, which
        // gives the column's centre. If no x matches, the average is NaN.
        return (0 until v.width).filter { (v.background as ScheduleDrawable).dayOfWeekIndex(it.toFloat(), v.height / 2f) == day }.average().toFloat()
    }

    @Test
    fun weekShowsEachDaysBlocksInTheirModesColours() = phone { device, _ ->
        openSchedule(device)
        val v = device.find("schedule")
        val image = device.draw(v)
        // Collects every colour found down the centre line of a day's column.
        fun column(day: Int) = dayX(device, day).toInt().let { x -> (0 until v.height).map { image.getPixel(x, it) }.toSet() }
        val noInternet = ContextCompat.getColor(v.context, R.color.wisteria)
        val pause = ContextCompat.getColor(v.context, R.color.buckthorn)
        // Day index 1 shows both the no-internet and pause colours; day index 6 shows pause only.
        assertTrue(column(1).containsAll(listOf(noInternet, pause)))
        assertTrue(pause in column(6) && noInternet !in column(6))
        // Tapping a day column opens the day editor.
        device.tap("schedule", dayX(device, 1), v.height / 2f)
        assertTrue(device.screen().contains("Edit schedule"))
    }

    @Test
    fun dayIsEditedCopiedAndSavedOrDiscarded() = phone { device, backend ->
        openSchedule(device)
        val v = device.find("schedule")
        device.tap("schedule", dayX(device, 1), v.height / 2f)
        val schedule = device.find("schedule") as ViewGroup
        val scroll = device.find("scheduleScroll") as ScrollView
        fun blocks() = (0 until schedule.childCount).map { schedule.getChildAt(it) }.filter { it.tag is TimeBlock }
        // Scrolls the block to near the top and redraws the window so positions are current. It
        // then taps either 3 px inside the right edge (cross) or inside the block, converting
        // content y to the scroll view's visible y.
        fun tapBlock(startHour: Int, cross: Boolean) {
            // Takes the last child block that starts at that hour.
            val b = blocks().last { (it.tag as TimeBlock).startTime == startHour * 3600 }
            scroll.smoothScrollTo(0, b.top - 50)
            device.settle()
            device.draw(device.activity.window.decorView)
            device.tap("scheduleScroll", if (cross) b.right - 3f else b.left + 20f, b.top + 5f - scroll.scrollY)
        }
        device.tap("addMode1")
        device.tap("editorApply")
        // Mode 1 is chosen and applied, then the 00:00 block is tapped.
        tapBlock(0, false)
        device.tap("editorCurrentMode")
        device.tap("editMode2")
        device.tap("editorApply")
        // After the cross tap at 16:00, the distinct blocks are pause at 0, standard from 3600
        // (01:00) and pause from 75600 (21:00).
        tapBlock(16, true)
        assertEquals(listOf("PAUSE_DEVICE" to 0, "STANDARD" to 3600, "PAUSE_DEVICE" to 75600),
            blocks().map { (it.tag as TimeBlock).let { t -> t.modeKind.name to t.startTime } }.distinct())
        device.tap("Copy")
        device.tap("Wednesday")
        device.tap("OK")
        device.back()
        device.tap("save")
        device.settle(1500)
        assertTrue(device.screen().contains("\"Schedule\""))
        val stored = backend.stored("users").first { it["id"].asString == "u-emma" }["time_blocks"].asJsonArray.map { it.asJsonObject }
        // The days field is a mask, and a block belongs to day i when character i is '1'. Start
        // times are compared by their first five characters, for example 21:00.
        fun day(i: Int) = stored.filter { it["days"].asString[i] == '1' }.map { it["mode_id"].asString to it["start_time"].asString.take(5) }.toSet()
        assertEquals(setOf("m-emma-pause" to "00:00", "m-emma-pause" to "21:00"), day(1))
        // After the copy to Wednesday, day index 3 holds the same blocks as day 1.
        assertEquals(day(1), day(3))
        // Day 2 still has its 16:00 no-internet block.
        assertTrue("m-emma-noi" to "16:00" in day(2))
        device.tap("schedule", dayX(device, 2), v.height / 2f)
        device.tap("addMode1")
        device.tap("editorApply")
        device.back()
        device.tap("discard")
        assertTrue(device.screen().contains("\"Schedule\""))
        // Discarding leaves the stored block count unchanged.
        assertEquals(stored.size, backend.stored("users").first { it["id"].asString == "u-emma" }["time_blocks"].asJsonArray.size())
    }
}
