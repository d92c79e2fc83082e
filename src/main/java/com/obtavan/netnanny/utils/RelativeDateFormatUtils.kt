/*
 * Turns a timestamp into short text relative to a reference Calendar. formatDate picks between
 * "today", "yesterday", "N days ago" and a short date, comparing day-of-year numbers in the
 * reference's time zone. formatDateTime gives "just now" or minute and hour counts for times less
 * than 24 hours earlier. Otherwise it shows the plain time, or falls back to formatDate with an
 * optional time suffix.
 */
package com.obtavan.netnanny.utils

import android.content.Context
import ru.escapetech.zift.parent.R
import java.text.DateFormat
import java.util.Calendar

class RelativeDateFormatUtils(private val context: Context) {

    /**
     * Uses the device's 12- or 24-hour time setting, and is shared by both methods.
     */
    private val timeFormat = android.text.format.DateFormat.getTimeFormat(context)!!

    fun formatDate(relativeCalendar: Calendar, timeInMillis: Long): String {
        // Taking the reference's time zone makes both day-of-year values count days in the same
        // zone.
        val calendar = Calendar.getInstance().apply {
            timeZone = relativeCalendar.timeZone
            setTimeInMillis(timeInMillis)
        }
        val relativeYear = relativeCalendar.get(Calendar.YEAR)
        val year = calendar.get(Calendar.YEAR)
        val relativeDay = relativeCalendar.get(Calendar.DAY_OF_YEAR)
        val day: Int = calendar.get(Calendar.DAY_OF_YEAR)
        // Stays null when the timestamp's year is neither the reference year nor the one before
        // it, so the short-date branch is used.
        var daysOfYearDiff: Int? = null
        if (relativeYear == year) {
            daysOfYearDiff = relativeDay - day
        } else if (relativeYear == year + 1) {
            // Bridges the year boundary using the length of the timestamp's year. For a reference
            // of 2 January and a timestamp of 31 December in a 365-day year: 2 - 365 + 365 = 2,
            // giving "2 days ago".
            daysOfYearDiff = relativeDay - day + calendar.getActualMaximum(Calendar.DAY_OF_YEAR)
        }
        return when {
            // A negative difference, meaning the timestamp falls later in the year than the
            // reference, is also shown as today.
            daysOfYearDiff != null && daysOfYearDiff <= 0 -> context.getString(R.string.today)
            daysOfYearDiff != null && daysOfYearDiff == 1 -> context.getString(R.string.yesterday)
            daysOfYearDiff != null && daysOfYearDiff < 7 -> context
                    .getString(
                            R.string.ago_format,
                            context.resources.getQuantityString(R.plurals.days_format, daysOfYearDiff, daysOfYearDiff)
                    )
            else -> DateFormat.getDateInstance(DateFormat.SHORT).format(calendar.time)
        }
    }

    fun formatDateTime(relativeCalendar: Calendar, timeInMillis: Long, relative: Boolean, timeOnly: Boolean, moreDetails: Boolean): String {
        val calendar = Calendar.getInstance().apply {
            timeZone = relativeCalendar.timeZone
            setTimeInMillis(timeInMillis)
        }
        // Integer division truncates, so 150 seconds becomes 2 minutes and 5400 seconds becomes 1
        // hour. A future timestamp gives a negative value.
        val dtSeconds = (relativeCalendar.getTimeInMillis() - calendar.getTimeInMillis()) / 1000
        // Measures elapsed time under 24 hours, not the same calendar day. A negative (future)
        // difference also counts.
        val isThisDay = dtSeconds < 24 * 60 * 60
        // When the time is at least a day old and timeOnly is false, the result is formatDate's
        // text, with the at-format time appended if moreDetails is set.
        return when {
            isThisDay || timeOnly -> {
                if (relative && isThisDay)
                    when {
                        // A future timestamp lands here too when relative is set, because its
                        // difference is below 60.
                        dtSeconds < 60 -> context.getString(R.string.just_now)
                        dtSeconds < 60 * 60 -> {
                            val minutes = (dtSeconds / 60).toInt()
                            context.getString(
                                    R.string.ago_format,
                                    context.resources.getQuantityString(R.plurals.minutes_format, minutes, minutes)
                            )
                        }
                        else -> {
                            val hours = (dtSeconds / 60 / 60).toInt()
                            context.getString(
                                    R.string.ago_format,
                                    context.resources.getQuantityString(R.plurals.hours_format, hours, hours)
                            )
                        }
                    }
                else {
                    // Used when relative is off, or when timeOnly forces a time for an entry older
                    // than a day.
                    timeFormat.format(timeInMillis)
                }
            }
            else -> formatDate(relativeCalendar, timeInMillis) + if (moreDetails) context.getString(R.string.at_format, timeFormat.format(timeInMillis)) else ""
        }
    }
}
