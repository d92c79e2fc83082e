package com.obtavan.netnanny.core

import android.content.Context
import com.obtavan.netnanny.core.controllers.ParentController
import com.obtavan.netnanny.utils.RelativeDateFormatUtils
import ru.escapetech.zift.parent.global.Application
import java.text.DateFormat
import java.text.DateFormatSymbols
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// The server's dates are UTC ISO 8601, e.g. "2020-05-01T10:00:00.000Z"; parsing also takes them without milliseconds.
private fun serverFormat(millis: String = ".SSS") =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss${millis}X", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

/**
 * Tries the form with milliseconds first and falls back to the form without. A string matching
 * neither throws ParseException from the second parse.
 */
fun String.toDate() = try { serverFormat().parse(this) } catch (e: ParseException) { serverFormat("").parse(this) }

@JvmName("parseDate") fun toDate(s: String) = s.toDate()

fun Long.toDate() = Date(this)

/**
 * Always formats with milliseconds in UTC. For example, 0L gives "1970-01-01T00:00:00.000Z".
 */
fun Long.toServerDateString(): String = serverFormat().format(Date(this))

/**
 * Both moments fall on the same day of the device's calendar.
 */
fun isOneDay(start: Long, end: Long): Boolean {
    // Each moment gets its own Calendar in the device's default time zone.
    val (a, b) = listOf(start, end).map { Calendar.getInstance().apply { timeInMillis = it } }
    return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
}

val Date.isTodayLocal get() = isOneDay(time, System.currentTimeMillis())

/**
 * Today's index into the weekly lists, Sunday first.
 */
fun getDayInWeekIndex() = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1

@get:JvmName("dayInWeekIndex") val dayInWeekIndex get() = getDayInWeekIndex()

/**
 * shortWeekdays is indexed from Calendar.SUNDAY (1) to SATURDAY (7), so dropping index 0 leaves
 * seven names, Sunday first, matching dayInWeekIndex.
 */
fun getDayNames() = DateFormatSymbols.getInstance().shortWeekdays.drop(1)

@get:JvmName("dayNames") val dayNames get() = getDayNames()

/**
 * Moves the calendar to the server's clock (ParentController.deltaWithServerTime is device minus server).
 */
fun Calendar.syncWithServer() = apply { timeInMillis -= ParentController.deltaWithServerTime }

/**
 * Moves the calendar in place to local midnight of its current day and returns it.
 */
fun Calendar.toDayStart() = apply {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}

/**
 * Milliseconds from time to now, on the server's clock.
 */
fun Long.getPassedTimeRelativeServer() = Calendar.getInstance().syncWithServer().timeInMillis - this

fun getPassedTimeRelativeServerFormattedString(time: Long, timeOnly: Boolean, moreDetails: Boolean): String =
    RelativeDateFormatUtils(Application.self).formatDateTime(Calendar.getInstance().syncWithServer(), time, true, timeOnly, moreDetails)

@JvmName("formatPassedTimeRelativeServer") fun Long.getPassedTimeRelativeServerFormattedString(timeOnly: Boolean, moreDetails: Boolean) =
    getPassedTimeRelativeServerFormattedString(this, timeOnly, moreDetails)

/**
 * This is the current offset of the default zone, daylight saving included. For example, UTC+3
 * gives 180 and UTC-5 gives -300.
 */
fun timeZoneOffsetInMinutes() = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000

fun Context.getShortTimeFormatter(): DateFormat = android.text.format.DateFormat.getTimeFormat(this)

/**
 * Seconds of the day to the API's "HH:mm:ss"; parseTimeBlockStartTime reads it back.
 */
fun Int.formatAsTimeString() = String.format(Locale.US, "%02d:%02d:%02d", this / 3600, this / 60 % 60, this % 60)

/**
 * Reads the part after 'T', or the whole string when there is none, and seconds are optional. For
 * example, "2020-05-01T08:30:15Z" gives 30615 and "08:30" gives 30600.
 */
fun String.parseTimeBlockStartTime() =
    substringAfter('T').take(8).split(':').map { it.toInt() }.let { it[0] * 3600 + it[1] * 60 + it.getOrElse(2) { 0 } }
