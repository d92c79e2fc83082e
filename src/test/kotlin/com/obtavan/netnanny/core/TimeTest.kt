/*
 * Checks the server date conversions, the time-of-day strings, and todayScreenTimeLimit's choice
 * between the weekly limit and a same-day override.
 */
package com.obtavan.netnanny.core

import com.obtavan.netnanny.core.model.UserTimeSettings
import com.obtavan.netnanny.core.model.todayScreenTimeLimit
import io.realm.RealmList
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.LocalDate
import java.util.Date

class TimeTest {
    @Test
    fun serverDates() {
        assertEquals(1588327200123L, "2020-05-01T10:00:00.123Z".toDate().time)
        // Without milliseconds the first format fails, and the fallback parses the same instant
        // with 0 ms.
        assertEquals(1588327200000L, "2020-05-01T10:00:00Z".toDate().time)
        assertEquals("2020-05-01T10:00:00.123Z", 1588327200123L.toServerDateString())
        assertEquals(77400, "21:30:00".parseTimeBlockStartTime())
        // With only two fields the seconds default to 0: 7*3600 + 5*60 = 25500.
        assertEquals(25500, "07:05".parseTimeBlockStartTime())
        assertEquals("21:30:00", 77400.formatAsTimeString())
    }

    @Test
    fun todayLimit() {
        val settings = UserTimeSettings().apply {
            limitsInMinutes = RealmList<Int>().apply { addAll((0..6).map { 100 + it }) }
            overrideInMinutes = 30
            overrideDate = Date(System.currentTimeMillis() - 2 * 86_400_000L)
        }
        // Weekly lists start on Sunday.
        assertEquals(100 + LocalDate.now().dayOfWeek.value % 7, settings.todayScreenTimeLimit())
        settings.overrideDate = Date()
        assertEquals(30, settings.todayScreenTimeLimit())
    }
}
