/*
 * Builds drawables for schedule intervals: a rounded bar in one of three colors with the interval
 * name and its start–end time, plus a cross at the right for non-standard colors. The factory
 * resolves colors, sizes, the cross image and a time formatter once from the context, and every
 * IntervalDrawable shares them as an inner class. Nothing is drawn until setData supplies the time
 * text. setCrossIndent moves the cross and the two-line text down the bar, and isDelete hit-tests
 * with the same clamped geometry that draw uses.
 */
package com.obtavan.netnanny.screens.scheduleedit

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.text.format.DateFormat
import androidx.core.content.ContextCompat
import com.obtavan.netnanny.screens.FONT_BOLD
import com.obtavan.netnanny.screens.FONT_NORMAL
import com.obtavan.netnanny.screens.dp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import ru.escapetech.zift.parent.R

class ScheduleIntervalDrawableFactory(private val context: Context) {
    private val colorStandard = ContextCompat.getColor(context, R.color.schedule_standard)
    private val colorNoInternet = ContextCompat.getColor(context, R.color.schedule_no_internet)
    private val colorPauseDevice = ContextCompat.getColor(context, R.color.schedule_pause_device)

    private val textColorStandard = ContextCompat.getColor(context, R.color.schedule_standard_text)

    enum class Color {
        STANDARD,
        NO_INTERNET,
        PAUSE_DEVICE
    }

    /**
     * Shared by all interval drawables; bounds are set to the intrinsic size because draw
     * positions the cross from its bounds.
     */
    private val crossDrawable = ContextCompat.getDrawable(context, R.drawable.ic_btn_del_period_30_or_more)!!.apply {
        setBounds(0, 0, intrinsicWidth, intrinsicHeight)
    }

    private val barRound = context.dp(6f)
    /**
     * Height of the band that holds the cross and the two-line text; taller bars keep their
     * content inside a band of this height.
     */
    private val maxHeight = context.dp(40f).toInt()
    private val textStartPadding = context.dp(10f)
    private val textInnerPadding = context.dp(6f)

    private val nameText = context.dp(12f)
    private val timeText = context.dp(10f)

    // Formats a time given in seconds; in 12-hour mode ":00" is dropped for whole hours
    private val formatTime: (Int) -> String = run {
        // Only hour, minute and second are overwritten on each call. For example, 34200 seconds
        // gives 570 minutes, hour 9 and minute 30, which formats as "9:30" or "9:30 AM"; 36000
        // seconds gives "10 AM" in 12-hour mode.
        val calendar = Calendar.getInstance()
        val format = if (DateFormat.is24HourFormat(context)) {
            SimpleDateFormat("H:mm", Locale.getDefault()) to false
        } else {
            SimpleDateFormat("h:mm a", Locale.getDefault()) to true
        }
        { seconds: Int ->
            val minutes = seconds / 60
            calendar.set(Calendar.HOUR_OF_DAY, minutes / 60)
            calendar.set(Calendar.MINUTE, minutes % 60)
            calendar.set(Calendar.SECOND, seconds % 60)
            val text = format.first.format(calendar.time)
            if (format.second) text.replace(":00", "") else text
        }
    }

    inner class IntervalDrawable(
        private val name: String,
        private val color: Color,
        private val isNew: Boolean
    ): Drawable() {

        private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)

        /**
         * The first paint is bold for the name and the second is normal for the time range.
         */
        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).also {
            it.textSize = nameText
            it.typeface = FONT_BOLD
        } to Paint(Paint.ANTI_ALIAS_FLAG).also {
            it.textSize = timeText
            it.typeface = FONT_NORMAL
        }

        private var fromTo: String? = null

        /**
         * Start and duration are in seconds; the drawable is invalidated only when the formatted
         * text actually changes.
         */
        fun setData(start: Int, duration: Int) {
            val text = formatTime(start) + " — " + formatTime(start + duration)
            if (text != fromTo) {
                fromTo = text
                invalidateSelf()
            }
        }

        /**
         * True when the point lies in the right-hand strip as wide as the cross, inside the
         * bounds, and not below the bottom of the cross band.
         */
        fun isDelete(x: Float, y: Float): Boolean {
            val rect = bounds
            val xCross = rect.right - crossDrawable.intrinsicWidth
            val h = Math.min(rect.height(), maxHeight)
            // Clamping keeps the band inside the bar. For example, with height 100, band 40 and
            // indent 80, the band top becomes 60 and the band spans 60–100.
            val yCross = rect.top + Math.min(yCrossIndent, (rect.height() - h).toFloat())
            return x >= xCross && x <= rect.right &&
                    y >= rect.top && y <= rect.bottom && y <= yCross + h
        }

        /**
         * Vertical offset in pixels of the cross band from the bar top.
         */
        private var yCrossIndent = 0f
        fun setCrossIndent(value: Float) {
            if (value != yCrossIndent) {
                yCrossIndent = value
                invalidateSelf()
            }
        }

        /**
         * Because ascent is negative, this gives the ascent size minus the descent; ascent −20
         * with descent 5 gives 15.
         */
        private fun Paint.FontMetrics.height() = -descent - ascent

        override fun draw(canvas: Canvas) {
            val rect = bounds
            canvas.save()
            // After this translate, all drawing below uses coordinates local to the bar.
            canvas.translate(rect.left.toFloat(), rect.top.toFloat())

            val w = rect.width()
            val h = rect.height()

            fromTo?.also { fromTo ->
                barPaint.color = when (color) {
                    Color.STANDARD -> colorStandard
                    Color.NO_INTERNET -> colorNoInternet
                    Color.PAUSE_DEVICE -> colorPauseDevice
                }
                canvas.drawRoundRect(0f, 0f, w.toFloat(), h.toFloat(), barRound, barRound, barPaint)

                if (color != Color.STANDARD) {
                    // Uses the same clamp as isDelete, so the cross is drawn where it is
                    // hit-tested.
                    val maxHeight = Math.min(h, maxHeight)
                    val yCross = Math.min(yCrossIndent, (h - maxHeight).toFloat())
                    canvas.save()
                    // Right-aligns the cross and centres it vertically inside the band.
                    canvas.translate(w - crossDrawable.bounds.width().toFloat(), yCross +
                            (maxHeight - crossDrawable.bounds.height()) / 2f)
                    crossDrawable.draw(canvas)
                    canvas.restore()
                }

                val textColor = when (color) {
                    Color.STANDARD -> textColorStandard
                    else -> (0xFFFFFFFF).toInt()
                }
                textPaint.first.color = textColor
                textPaint.second.color = textColor

                val nameText = if (isNew) {
                    context.getString(R.string.new_interval_format, name)
                } else {
                    name
                }

                val nameWidth = textPaint.first.measureText(nameText)
                val nameHeight = textPaint.first.fontMetrics.height()

                // Tall bars show the name above the time, centred in the band; short bars put both
                // on one line, centred in the bar.
                if (h >= maxHeight) {
                    val timeHeight = textPaint.second.fontMetrics.height()
                    val y = (maxHeight - nameHeight - timeHeight - textInnerPadding) / 2f
                    // Time baseline: the band bottom, capped at the bar bottom, raised by the
                    // centring margin y.
                    val yDraw = Math.min(maxHeight + yCrossIndent, h.toFloat()) - y
                    canvas.drawText(nameText, textStartPadding, yDraw - timeHeight - textInnerPadding, textPaint.first)
                    canvas.drawText(fromTo, textStartPadding, yDraw, textPaint.second)
                } else {
                    val yDraw: Float = h - (h - nameHeight) / 2f
                    canvas.drawText(nameText, textStartPadding, yDraw, textPaint.first)
                    canvas.drawText(fromTo, textStartPadding + nameWidth + textInnerPadding, yDraw, textPaint.second)
                }
            }

            canvas.restore()
        }

        /**
         * Alpha and color filters are ignored; translucent is reported because the rounded corners
         * leave transparent pixels.
         */
        override fun setAlpha(alpha: Int) { }
        override fun setColorFilter(colorFilter: ColorFilter?) { }
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }
}
