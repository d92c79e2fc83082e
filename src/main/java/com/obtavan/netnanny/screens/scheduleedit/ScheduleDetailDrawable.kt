/*
 * Draws the background grid of a one-day schedule: 25 evenly spaced hour lines with hour labels,
 * plus a marker line with its own label for a given time of day. Hour labels are formatted once at
 * construction, in 24-hour or 12-hour style depending on the device setting. At draw time the host
 * view's padding is read through the drawable callback, so the grid fits inside that padding.
 * Assigning timeLinePair moves the marker and triggers a redraw.
 */
package com.obtavan.netnanny.screens.scheduleedit

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.text.format.DateFormat
import android.view.View
import androidx.core.content.ContextCompat
import com.obtavan.netnanny.screens.FONT_NORMAL
import com.obtavan.netnanny.screens.dp
import com.obtavan.netnanny.screens.resourceFromAttr
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class ScheduleDetailDrawable(private val context: Context) : Drawable() {

    private val lineSize = dp(context, 1f)
    private val addPadding = dp(context, 8f)
    private val timeText = dp(context, 12f)
    private val timeLineText = dp(context, 11f)
    private val timeLinePadding = dp(context, 4f)

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xfff0f0f0.toInt()
    }

    private val timeLinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xff000000.toInt()
        textSize = timeLineText
        typeface = FONT_NORMAL
    }

    /**
     * First is seconds since midnight and sets the marker's height; second is the text drawn at
     * the left edge. The setter invalidates, so every assignment redraws.
     */
    var timeLinePair: Pair<Long, String> = 0L to ""
        set(value) {
            field = value
            invalidateSelf()
        }

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Resolves the theme's primary text color list and takes the color for the not-checkable
        // state, falling back to its default color.
        color = ContextCompat.getColorStateList(
            context,
            context.resourceFromAttr(android.R.attr.textColorPrimary)
        )!!
            .run { getColorForState(intArrayOf(-android.R.attr.state_checkable), defaultColor) }
        textSize = timeText
        typeface = FONT_NORMAL
    }

    private val timeLines: List<String>

    init {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.MINUTE, 0)
        val sdf = if (DateFormat.is24HourFormat(context)) {
            SimpleDateFormat("H:mm", Locale.getDefault())
        } else {
            SimpleDateFormat("h a", Locale.getDefault())
        }
        // Produces 25 labels for hours 0 through 24. Calendar is lenient by default, so hour 24
        // rolls over to midnight of the next day and the last label matches the first.
        timeLines = (0..24).map {
            calendar.set(Calendar.HOUR_OF_DAY, it)
            sdf.format(calendar.time)
        }
    }

    private fun height(fm: Paint.FontMetrics): Float {
        // Ascent is negative, so this gives ascent size minus descent. Drawing at baseline y +
        // result / 2 roughly centers the text on y; with ascent -10 and descent 3 the result is 7
        // and the baseline is y + 3.5.
        return -fm.descent - fm.ascent
    }

    override fun draw(canvas: Canvas) {
        val host = callback as? View
        val top = host?.paddingTop ?: 0
        val bottom = host?.paddingBottom ?: 0
        // The left padding is the column edge: hour lines start addPadding before it, and labels
        // end 1.5 × addPadding before it, leaving a half-addPadding gap.
        val end = host?.paddingLeft ?: 0
        val bounds = bounds
        canvas.save()
        canvas.translate(bounds.left.toFloat(), (bounds.top + top).toFloat())
        val width = bounds.width()
        val height = (bounds.height() - top - bottom).toFloat()
        val padding = height / 24
        for (i in 0..24) {
            val start = end.toFloat() - addPadding
            val y = i * padding
            canvas.drawRect(start, y - lineSize / 2, width.toFloat(), y + lineSize / 2, linePaint)
            val time = timeLines[i]
            val textWidth = textPaint.measureText(time)
            val metrics = textPaint.fontMetrics
            val textHeight = height(metrics)
            canvas.drawText(time, end.toFloat() - addPadding * 3 / 2 - textWidth, y + textHeight / 2, textPaint)
        }

        val seconds = timeLinePair.first
        // Maps seconds of the day onto the same scale as the hour lines. For example, 43200 (noon)
        // with a 480 px height gives y = 240, on the hour-12 line.
        val timeY = seconds / (60f * 60 * 24) * height
        val textWidth = timeLinePaint.measureText(timeLinePair.second)
        val metrics = timeLinePaint.fontMetrics
        val textHeight = height(metrics)
        // The marker line starts after the label plus padding on both sides, so the line never
        // overlaps its label.
        canvas.drawRect(
            2 * timeLinePadding + textWidth,
            timeY - lineSize / 2,
            width.toFloat(),
            timeY + lineSize / 2,
            timeLinePaint
        )
        canvas.drawText(timeLinePair.second, timeLinePadding, timeY + textHeight / 2, timeLinePaint)
        canvas.restore()
    }

    /**
     * Alpha and color filters are ignored; the paints keep their fixed colors.
     */
    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
