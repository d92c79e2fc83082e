/*
 * Phone UI tests against FakeBackend. Each opens the child's rule sheet through taps, then checks
 * both the shown text and the JSON the backend stored for user u-emma. They cover switching modes,
 * raising today's limit, unlimited time, the time-up mode, and weekly limits, including refusing
 * zero.
 */
package com.obtavan.netnanny.screens.currentrule

import android.os.SystemClock
import android.view.MotionEvent
import device.Device
import device.phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.FakeBackend
import java.time.LocalDate
import java.time.ZoneOffset

@RunWith(RobolectricTestRunner::class)
class RuleAndTimeJobsTest {
    /**
     * Looks up the stored user again on every call, so each assertion sees the state after the
     * latest write.
     */
    private fun emma(backend: FakeBackend) = backend.stored("users").first { it["id"].asString == "u-emma" }
    /**
     * Tap targets are given either as id names such as userAvatar or as shown text such as OK; the
     * 1 s settle lets the child's screen load before roundFrame is tapped.
     */
    private fun openSheet(device: Device) {
        device.tap("OK")
        device.tap("userAvatar")
        device.settle(1000)
        device.tap("roundFrame")
    }

    @Test
    fun ruleSheetTurnsInternetOffPausesTheDeviceAndRunsTheScheduleAgain() = phone { device, backend ->
        openSheet(device)
        assertTrue(device.screen().contains("runSchedule MaterialRadioButton \"Run schedule\" checked"))
        device.tap("disableInternet")
        device.tap("ok")
        device.settle(1000)
        assertEquals("No internet" to "Schedule not running", device.text("ruleTitle") to device.text("ruleSubtitle"))
        // Turning the internet off stores a parental_mode holding the no-internet mode id on the
        // user.
        assertEquals("m-emma-noi", emma(backend)["parental_mode"].asJsonObject["mode_id"].asString)
        device.tap("roundFrame")
        device.tap("pauseDevice")
        device.tap("ok")
        device.settle(1000)
        assertEquals("Device paused", device.text("ruleTitle"))
        device.tap("roundFrame")
        device.tap("runSchedule")
        device.tap("ok")
        device.settle(1000)
        // The schedule's block for this time of day, or the whole day when none runs now.
        val subtitle = device.text("ruleSubtitle")
        assertTrue(subtitle, subtitle == "Scheduled all day" || subtitle.matches(Regex("Scheduled \\d+:\\d\\d [AP]M - \\d+:\\d\\d [AP]M")))
        // Running the schedule again removes parental_mode from the user entirely.
        assertFalse(emma(backend).has("parental_mode"))
    }

    @Test
    fun todayLimitIsRaisedThenUnlimitedAndTimeUpSwitchesInternetOff() = phone { device, backend ->
        openSheet(device)
        device.tap("adjustScreenTime")
        val plus = device.find("plus")
        val t = SystemClock.uptimeMillis()
        // A raw down/up pair at (5, 5) taps plus exactly once, which the asserts below expect to
        // add 15 minutes.
        for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) plus.dispatchTouchEvent(MotionEvent.obtain(t, t, a, 5f, 5f, 0))
        device.settle(2500)
        // Today's weekly limit (Sunday first) and 15 minutes more; 45 minutes are used today.
        val limit = emma(backend)["settings"].asJsonObject["screen_time_limit_in_minutes"].asJsonArray[LocalDate.now(ZoneOffset.UTC).dayOfWeek.value % 7].asInt + 15
        // The total shows a zero-padded hour and the time left does not: 105 minutes appears as
        // 01h 45m and 1h 0m.
        assertEquals("%02dh %dm".format(limit / 60, limit % 60) to "%dh %dm".format((limit - 45) / 60, (limit - 45) % 60), device.text("text") to device.text("todayLeft"))
        assertEquals(limit, emma(backend)["settings"].asJsonObject["screen_time_override_in_minutes"].asInt)
        device.tap("unlimitedSwitch")
        device.settle(2500)
        assertEquals("Unlimited", device.text("todayLeft"))
        // Unlimited is stored as an override of 1440 minutes, a whole day.
        assertEquals(1440, emma(backend)["settings"].asJsonObject["screen_time_override_in_minutes"].asInt)
        device.tap("timeOutModeTextView")
        device.tap("No internet")
        device.settle(1000)
        assertEquals("No internet", device.text("timeOutModeTextView"))
        assertEquals("m-emma-noi", emma(backend)["settings"].asJsonObject["screen_time_exhausted_mode_id"].asString)
    }

    @Test
    fun weeklyLimitIsSetForChosenDaysAndZeroIsRefused() = phone { device, backend ->
        openSheet(device)
        device.tap("adjustScreenTime")
        device.tap("Mon")
        device.tap("Tue")
        // The digits read as h:mm, so 1, 3, 0 gives 1h 30m, and Mon and Tue (indexes 1 and 2)
        // become 90.
        listOf("1", "3", "0").forEach(device::tap)
        device.tap("apply")
        device.settle(1000)
        assertEquals("[240,90,90,120,120,180,300]", emma(backend)["settings"].asJsonObject["screen_time_limit_in_minutes"].toString())
        assertTrue(device.screen().contains("Today's screen time"))
        device.tap("Sat")
        // Four zeros enter a zero limit. The app refuses it with a message, and the stored list
        // stays as it was.
        repeat(4) { device.tap("0") }
        device.tap("apply")
        assertTrue(device.screen().contains("Screen time can't be set to zero for every day"))
        device.tap("OK")
        assertEquals("[240,90,90,120,120,180,300]", emma(backend)["settings"].asJsonObject["screen_time_limit_in_minutes"].toString())
    }
}
