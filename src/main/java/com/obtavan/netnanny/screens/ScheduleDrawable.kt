package com.obtavan.netnanny.screens

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.core.graphics.withTranslation
import com.obtavan.netnanny.core.getDayNames
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.max
import ru.escapetech.zift.parent.R

class ScheduleDrawable(private val context: Context) : Drawable() {

    data class Range(@ColorInt val color: Int, val from: Int, val length: Int)
    data class Kind(val name: String, @ColorInt val color: Int)
    data class Now(val dayOfWeekIndex: Int, val position: Int)

    /**
     * Thickness of a horizontal line on the time scale
     */
    private val lineSize = dp(context, 1f)
    /**
     * Width of a bar denoting a week day
     */
    private val barWidth = dp(context, 16f)
    /**
     * Thickness of a border of an element marking current time
     */
    private val currentBorder = dp(context, 3f)
    /**
     * Horizontal padding for the element marking current time
     */
    private val currentPaddingHorizontal = dp(context, 10f)
    /**
     * Vertical padding for the element marking current time
     */
    private val currentPaddingVertical = dp(context, 8f)
    /**
     * Radius of the corners on bar's edges
     */
    private val barRound = dp(context, 6f)
    /**
     * Padding between the left edge of the drawable and the left edge of the scale lines
     */
    private val leftPadding = dp(context, 48f)
    /**
     * Padding between the left edge of the scale with time and the first schedule bar
     */
    private val leftBarPadding = dp(context, 12f)
    /**
     * Padding between the right edge of the drawable and the last schedule bar
     */
    private val rightBarPadding = dp(context, 20f)
    /**
     * Padding between the top edge of the drawable and the top of the schedule bars
     */
    private val topPadding = dp(context, 40f)
    /**
     * Space at the bottom of the drawable reserved for the legend
     */
    private val bottomPadding = dp(context, 50f)
    /**
     * Padding between the left edge of the drawable and the first element in the legend
     */
    private val textPadding = dp(context, 16f)
    /**
     * Size of the circle indicating schedule color
     */
    private val circleSize = dp(context, 14f)
    /**
     * Padding between items in the legend
     */
    private val circlePadding = dp(context, 8f)
    /**
     * Day of week and legend text size
     */
    private val topText = dp(context, 16f).toFloat()
    /**
     * Hour and current time text size
     */
    private val timeText = dp(context, 12f).toFloat()
    /**
     * Colors of the text
     */
    private val textColors = ContextCompat.getColorStateList(context, context.resourceFromAttr(android.R.attr.textColorPrimary))!!
    /**
     * Color for day without any schedules
     */
    private val defaultColor = ContextCompat.getColor(context, R.color.athens_gray)

    /**
     * A constant that denotes how many seconds there are in a day
     */
    private val secondsPerDay = 24 * 60 * 60f

    /**
     * Paints that we use
     */
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF0F0F0.toInt() }
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaintFirst = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = textColors.defaultColor
        textSize = topText
        typeface = FONT_NORMAL
    }
    private val textPaintSecond = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // The negated attribute asks for the color used when the state is not checkable.
        color = textColors.getColorForState(intArrayOf(-android.R.attr.state_checkable), textColors.defaultColor)
        textSize = timeText
        typeface = FONT_NORMAL
    }

    /**
     *  A list of texts to put on the scale
     */
    private val dayLabels = getDayNames()
    private val timeLineLabels = sequence {
        // Only the hour is set for each label. Minutes are zeroed once, and the date and seconds
        // are left as they are, since the format never shows them.
        val calendar = Calendar.getInstance().apply { set(Calendar.MINUTE, 0) }
        val format = if (android.text.format.DateFormat.is24HourFormat(context))
            SimpleDateFormat("H:mm", Locale.getDefault())
        else
            SimpleDateFormat("ha", Locale.getDefault())

        for (i in 0..24 step 2) {
            calendar.set(Calendar.HOUR_OF_DAY, i)
            yield(format.format(calendar.time))
        }
    }.toList()

    /**
     * Color kinds for legend
     */
    private var kinds = emptyList<Kind>()

    /**
     * Drawable's main data, essentially - bars of colorful scheduling ranges
     */
    private var ranges = emptyList<List<Range>>()

    /**
     * Position to draw for the current time marker
     * If it's null, no marker will be drawn
     */
    private var now: Now? = null
        set(value) {
            // This skips the redraw when setNow is called again with the same position.
            if (field == value) return
            field = value
            invalidateSelf()
        }

    // Height of text
    private fun Paint.FontMetrics.height() = -ascent - descent

    // Let's pre-measure constants
    private val nowTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        textSize = timeText
        typeface = FONT_NORMAL
    }
    private val nowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xD9000000.toInt()
    }
    private val nowText = context.getString(R.string.now)
    private val nowTextWidth = nowTextPaint.measureText(nowText)
    private val nowTextHeight = nowTextPaint.fontMetrics.height()
    private val nowWidth = nowTextWidth + currentPaddingHorizontal * 2
    private val nowHeight = nowTextHeight + currentPaddingVertical * 2
    private val nowRound = max(currentPaddingHorizontal, currentPaddingVertical) / 2f
    private val nowPathEnd = max(currentPaddingHorizontal, currentPaddingVertical) / 2f
    /**
     * The outline is a rounded box whose top edge starts at y = nowPathEnd, with a triangular
     * pointer rising to y = 0 at the center.
     */
    private val currentDraw = Path().run {
        moveTo(nowRound, nowPathEnd)
        lineTo(nowWidth / 2f - nowPathEnd, nowPathEnd)
        lineTo(nowWidth / 2f, 0f)
        lineTo(nowWidth / 2f + nowPathEnd, nowPathEnd)
        lineTo(nowWidth - nowRound, nowPathEnd)
        arcTo(nowWidth - nowRound * 2f, nowPathEnd, nowWidth, nowPathEnd + nowRound * 2, 270f, 90f, false)
        lineTo(nowWidth, nowPathEnd + nowHeight - nowRound)
        arcTo(nowWidth - nowRound * 2f, nowPathEnd + nowHeight - nowRound * 2f, nowWidth, nowPathEnd + nowHeight, 0f, 90f, false)
        lineTo(nowRound, nowPathEnd + nowHeight)
        arcTo(0f, nowPathEnd + nowHeight - nowRound * 2f, nowRound * 2f, nowPathEnd + nowHeight, 90f, 90f, false)
        lineTo(0f, nowPathEnd + nowRound)
        arcTo(0f, nowPathEnd, nowRound * 2f, nowPathEnd + nowRound * 2f, 180f, 90f, false)
        close()
        this
    }.let { path -> { canvas: Canvas, atBottom: Boolean, x: Float, y: Float ->
        canvas.withTranslation(x - nowWidth / 2f, y + if (atBottom) -nowHeight - nowPathEnd - barWidth / 2f - currentBorder * 2 else barWidth / 2f + currentBorder * 2) {
            // When placed above the dot, the path is mirrored vertically around its own middle so
            // the pointer faces down. The copy leaves the cached path untouched.
            canvas.drawPath(if (atBottom) Path(path).apply { transform(Matrix().apply { postScale(1f, -1f, 0f, (nowHeight + nowPathEnd) / 2f) }) } else path, nowPaint)
            // In the mirrored case the pointer sits under the box, so the text starts without the
            // nowPathEnd offset.
            canvas.drawText(nowText, currentPaddingHorizontal, if (atBottom) currentPaddingVertical + nowTextHeight else nowPathEnd + currentPaddingVertical + nowTextHeight, nowTextPaint)
        }
    } }

    fun setData(kinds: List<Kind>, ranges: List<List<Range>>) {
        this.kinds = kinds
        this.ranges = ranges
        invalidateSelf()
    }

    fun setNow(dayIndex: Int, position: Int) {
        now = Now(dayIndex, position)
    }

    fun dayOfWeekIndex(x: Float, y: Float): Int {
        // Taps in the header or legend areas return -1, and so do taps that fall between hit
        // areas.
        if (y < topPadding || y > bounds.height() - bottomPadding)
            return -1
        // This must give the same result as the spacing in draw, or taps will not line up with the
        // bars. The seven bars share six gaps.
        val spaceWidth = (bounds.width()
                - leftPadding
                - leftBarPadding
                - rightBarPadding
                - barWidth * 7) / 6
        // The hit area reaches past each edge of a bar by half a gap, but never by more than one
        // bar width, so neighbouring hit areas do not overlap.
        val touchSpace = minOf(spaceWidth / 2, barWidth)
        repeat(7) {
            val index = leftPadding + leftBarPadding + (barWidth + spaceWidth) * it
            if (index - x <= touchSpace && x - index - barWidth <= touchSpace)
                return it
        }
        return -1
    }

    private fun Canvas.drawRanges(height: Float, day: Int) {
        val ranges = ranges.getOrElse(day) { emptyList() }
        // This is the corner diameter expressed as a fraction of the bar height, so it can be
        // compared with the normalized positions below.
        val minHeight = barRound * 2 / height
        barPaint.color = defaultColor
        drawRoundRect(0f, 0f, barWidth, height, barRound, barRound, barPaint)
        // Ranges are drawn in list order, so a later range paints over an earlier one wherever
        // they overlap.
        ranges.forEachIndexed { index, (color, from, length) ->
            val end = from + length
            var mergedEnd = end
            // Check intersection with the following ranges
            for (i in (index + 1) until ranges.size) {
                val range = ranges[i]
                if (range.from <= mergedEnd) {
                    mergedEnd = maxOf(mergedEnd, range.from + range.length)
                }
            }

            // sanitize
            val fromFraction = minOf(maxOf(0f, from / secondsPerDay), 1f)
            val endFraction = minOf(maxOf(0f, end / secondsPerDay), 1f)
            val mergedEndFraction = minOf(maxOf(0f, mergedEnd / secondsPerDay), 1f)
            // Extend the bar towards overlapping ranges by at most minHeight
            val h = minOf(mergedEndFraction - endFraction, minHeight)

            barPaint.color = color
            drawRoundRect(0f, height * fromFraction, barWidth, (endFraction + h) * height, barRound, barRound, barPaint)
        }
    }

    override fun draw(canvas: Canvas) {
        canvas.withTranslation(bounds.left.toFloat(), bounds.top.toFloat()) {
            val width = bounds.width().toFloat()
            val height = bounds.height().toFloat()
            // Draw background lines
            val metrics = textPaintSecond.fontMetrics
            // There are 13 labels, for 0 through 24 in steps of 2, so there are 12 intervals and
            // each line marks two hours.
            val step = (height - topPadding - bottomPadding) / (timeLineLabels.size - 1)
            timeLineLabels.forEachIndexed { index, text ->
                val x = textPaintSecond.measureText(text)
                val y = topPadding + step * index
                drawText(text, leftPadding - x - leftBarPadding / 2f, metrics.height() / 2f + y, textPaintSecond)
                drawRect(leftPadding, y - lineSize / 2f, width, y + lineSize / 2f, linePaint)
            }

            withTranslation(leftPadding + leftBarPadding, topPadding) {
                val spaceWidth = (width
                        - leftPadding
                        - leftBarPadding
                        - rightBarPadding
                        - barWidth * 7) / 6

                val metrics = textPaintFirst.fontMetrics
                val height = height - topPadding - bottomPadding // Height of a canvas without margins

                // Draw items
                repeat(7) {
                    val day = dayLabels[it]
                    val x = textPaintFirst.measureText(day)
                    // The text sits centered in the middle of the top padding. The y is negative
                    // because the canvas has already been shifted down by topPadding.
                    drawText(day, (barWidth - x) / 2f, metrics.height() / 2f - topPadding / 2f, textPaintFirst)
                    drawRanges(height, it)

                    now?.let { (nowDay, nowPlace) ->
                        if (nowDay != it)
                            return@let

                        // If several ranges contain the current time, the last one in the list
                        // wins, which is the same one that ends up on top in drawRanges. Both ends
                        // of a range count as inside.
                        val currentColor = ranges.getOrElse(it) { emptyList() }
                            .mapNotNull { (color, from, length) -> color.takeIf { nowPlace >= from && nowPlace <= from + length} }
                            .lastOrNull() ?: defaultColor

                        barPaint.color = currentColor
                        val y = nowPlace * height / secondsPerDay
                        drawCircle(barWidth / 2f, y, barWidth / 2f + currentBorder, barPaint)
                        barPaint.color = 0xFFFFFFFF.toInt()
                        drawCircle(barWidth / 2f, y, barWidth / 2f, barPaint)
                        // The marker goes below the dot in the upper half of the bar and above it
                        // in the lower half, so it stays inside the bar area.
                        currentDraw(canvas, y >= height / 2f, barWidth / 2f, y)
                    }

                    // Each day shifts the canvas one bar plus one gap to the right. The enclosing
                    // withTranslation undoes all of these shifts afterwards.
                    translate(barWidth + spaceWidth, 0f)
                }
            }

            // Make kinds fit their space
            val space = width - textPadding * 2 - circlePadding * (kinds.size - 1) - (circleSize + circlePadding / 2) * kinds.size

            val widths = kinds.map { textPaintFirst.measureText(it.name) }
            val totalSize = widths.sum()
            val savedSize = textPaintFirst.textSize

            // When the text is too wide, it is scaled down in proportion and the extra spacing
            // drops to 0. Otherwise the leftover width is shared across the gaps between items.
            // With exactly one kind that share divides by 0, and with none the sum is 0.
            val (size, defaultSpacing) = if (totalSize > space) Pair(savedSize * space / totalSize, 0f) else Pair(textPaintFirst.textSize, (space - totalSize) / (kinds.size - 1))
            textPaintFirst.textSize = size
            val circleMetrics = textPaintFirst.fontMetrics
            var offset = textPadding
            kinds.forEachIndexed { index, kind ->
                barPaint.color = kind.color
                drawCircle(offset + circleSize / 2f, height - bottomPadding / 2f, circleSize / 2f, barPaint)

                val x = textPaintFirst.measureText(kind.name)

                drawText(kind.name, offset + circleSize + circlePadding / 2, circleMetrics.height() / 2f + height - bottomPadding / 2f, textPaintFirst)
                offset += circleSize + circlePadding / 2 + x + circlePadding + defaultSpacing
            }
            // The shared paint gets its size back so the day labels on the next draw are not
            // shrunk.
            textPaintFirst.textSize = savedSize
        }
    }

    /**
     * Alpha and color filters are ignored, and the drawable always reports itself as translucent.
     */
    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
