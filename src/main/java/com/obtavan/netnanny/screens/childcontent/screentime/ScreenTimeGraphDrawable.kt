/*
 * Draws a screen-time bar chart with one rounded bar per day, where each data entry is a week of
 * up to seven (minutes, label) pairs. Every week takes eight equal slots, and the eighth slot
 * stays empty as a gap between weeks. The grid, bars and captions are painted into a cached
 * bitmap: setData and initBackgroundDrawable mark it stale, and draw repaints it lazily. Only the
 * touch label is painted fresh on every draw. In weekly mode the bars become touchable columns
 * that setTouch chooses from, while daily mode instead prints hour values and weekday names.
 * CornerDrawable draws the matching hour axis beside the chart.
 */
package com.obtavan.netnanny.screens.childcontent.screentime

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.core.graphics.withTranslation
import com.obtavan.netnanny.screens.FONT_BOLD
import com.obtavan.netnanny.screens.FONT_NORMAL
import com.obtavan.netnanny.screens.dp
import com.obtavan.netnanny.screens.localeForFormatter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import ru.escapetech.zift.parent.R

class ScreenTimeGraphDrawable(
    private val context: Context
) : Drawable() {

    companion object {
        /**
         * Scale for the hour-suffix text relative to the value text; for example, 10 px values
         * give an 8 px suffix.
         */
        private const val RANGE_FACTOR = 0.8f
    }

    /**
     * All sizes are converted from dp to pixels once at construction, and the integer ones are
     * truncated.
     */
    private val lineSize = dp(context, 1f).toInt()
    private val barWidth = dp(context, 16f).toInt()
    private val barRound = dp(context, 6f)
    private val barMinPadding = dp(context, 12f).toInt()
    private val textPadding = dp(context, 8f).toInt()
    private val topText = dp(context, 10f)
    private val bottomText = dp(context, 14f).toInt()
    private val labelLineWidth = dp(context, 3f)
    private val labelRound = dp(context, 4f)
    private val labelLineMargin = dp(context, 2f)
    private val hoursShort = context.getString(R.string.hours_short)

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF0F0F0.toInt() }
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.wisteria)
    }
    /**
     * first is the paint for the label's stick, and second is the paint for the label's text.
     */
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.wisteria)
    } to Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.text_primary_dark_enabled)
        textSize = bottomText.toFloat()
        typeface = FONT_NORMAL
    }
    /**
     * first is the bold paint at topText size for hour figures, and second is the normal caption
     * paint at bottomText size for day and week names. The second color is what the selector
     * yields for a state set holding the negated checkable attribute, falling back to its default.
     */
    private val rangePaint = ContextCompat.getColorStateList(context, R.color.selector_text_primary_light)!!.let {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = it.defaultColor
            textSize = topText
            typeface = FONT_BOLD
        } to Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = it.getColorForState(intArrayOf(-android.R.attr.state_checkable), it.defaultColor)
            textSize = bottomText.toFloat()
            typeface = FONT_NORMAL
        }
    }

    /**
     * Abbreviated weekday names indexed from Sunday at 0, so a Calendar day constant minus one
     * indexes this list. One Calendar instance is moved through each day to format them.
     */
    private val daysOfWeek: List<String> = Calendar.getInstance().run {
        val formatter = SimpleDateFormat("EEE", localeForFormatter)
        listOf(Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
            Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY)
            .map {
                set(Calendar.DAY_OF_WEEK, it)
                formatter.format(time)
            }
    }

    /**
     * A Calendar day constant, where SUNDAY is 1; it only shifts the day names drawn in daily
     * mode.
     */
    private var weekStart = Calendar.SUNDAY
    private var weekly = false
    /**
     * One array per week with the current week last. Each pair holds minutes of use (a negative
     * value draws no bar) and the text shown on touch.
     */
    private var data: List<Array<Pair<Int, String>>> = emptyList()
    /**
     * Set when the cached bitmap must be repainted on the next draw.
     */
    private var invalidateBackground = true
    private var backgroundBitmap: Bitmap? = null
    private var backgroundCanvas: Canvas? = null

    /**
     * Touchable bars, rebuilt by each background pass and filled only in weekly mode, kept in
     * drawing order.
     */
    private val dayMetaInfos = mutableSetOf<DayColumnMetaInfo>()
    private var label: DayColumnMetaInfo? = null
    /**
     * Horizontal scroll offset and visible width from the last setTouch, used to keep the label
     * pill on screen.
     */
    private var scroll = 0
    private var availableWidth = 0

    fun setData(weekly: Boolean, weekStart: Int, data: List<Array<Pair<Int, String>>>): Boolean {
        // Weekday start matters only in daily mode, since weekly mode draws no day names. The list
        // comparison checks its arrays by identity, so new arrays with equal contents still count
        // as a change.
        val newsForCell = this.weekly != weekly || !weekly && this.weekStart != weekStart || this.data != data
        if (newsForCell) {
            this.weekly = weekly
            this.weekStart = weekStart
            this.data = data
            // New data rebuilds the touchable columns, so an old label could point at a stale
            // column.
            label = null
            // Reallocates the bitmap and schedules a repaint; the columns are rebuilt on the next
            // draw.
            initBackgroundDrawable()
        }
        return newsForCell
    }

    fun hideLabel() {
        label = null
        invalidateSelf()
    }

    /**
     * Chooses the column to label for a touch at content position x, where the visible window runs
     * from scroll to scroll plus availableWidth. Returns true if a label is shown. Columns exist
     * only after a weekly-mode draw.
     */
    fun setTouch(x: Float, scroll: Int, availableWidth: Int): Boolean {
        this.scroll = scroll
        this.availableWidth = availableWidth
        // With no label yet, only a tap inside a non-empty bar's horizontal extent selects it.
        label = if (label == null) {
            dayMetaInfos.firstOrNull { day ->
                x in day.bounds.left.toFloat()..day.bounds.right.toFloat() && day.value > 0
            }
        } else {
            // Move the label to the nearest visible non-empty column
            dayMetaInfos.reduce { l, r ->
                sequenceOf(
                    l,
                    r.takeIf {
                        // r replaces the running pick only if it is nearer to x, its center lies
                        // inside the visible window and it has minutes. The first column seeds the
                        // fold without these checks, so an empty result is dropped below.
                        abs(x - r.bounds.centerX()) < abs(x - l.bounds.centerX()) &&
                                r.bounds.centerX() - scroll > 0 &&
                                scroll + availableWidth - r.bounds.centerX() > 0 &&
                                r.value > 0
                    }
                ).filterNotNull().lastOrNull() ?: r
            }.takeIf { it.value > 0 }
        }
        // Redraws only when a label remains.
        return label
            ?.apply { invalidateSelf() } != null
    }

    override fun draw(canvas: Canvas) {
        // The background is repainted at most once per invalidation, while the label is drawn over
        // the bitmap on every draw.
        if (invalidateBackground) {
            invalidateBackground = false
            drawBackground()
        }
        backgroundBitmap?.also {
            canvas.drawBitmap(it, 0f, 0f, null)
        }
        drawLabel(canvas)
    }

    /**
     * Frees the old bitmap and allocates one for the current bounds, or leaves none while the
     * bounds are empty. Weekly mode uses intrinsicWidth as the bitmap width.
     */
    fun initBackgroundDrawable() {
        backgroundBitmap?.recycle()
        backgroundCanvas = null
        if (bounds.width() > 0 && bounds.height() > 0) {
            backgroundBitmap = Bitmap.createBitmap(
                if (weekly) intrinsicWidth else bounds.width(),
                bounds.height(),
                Bitmap.Config.ARGB_8888
            )
            backgroundCanvas = Canvas(backgroundBitmap!!)
            invalidateBackground = true
            invalidateSelf()
        }
    }

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    @Suppress("DEPRECATION")
    override fun getOpacity() = PixelFormat.TRANSPARENT

    /**
     * Keeps the minimum gap between bars across eight slots per week. For one week: barMinPadding
     * plus seven bar-and-gap steps, 12 + 7 × 28 = 208 dp.
     */
    override fun getIntrinsicWidth(): Int {
        val count = max(1, data.size) * 8
        return barMinPadding + (barWidth + barMinPadding) * (count - 1)
    }

    /**
     * Inside apply and withTranslation, bounds and label resolve to the selected column's Rect and
     * text. drawBounds holds the drawable's own bounds.
     */
    private fun drawLabel(canvas: Canvas) {
        label?.apply {
            val drawBounds = this@ScreenTimeGraphDrawable.bounds

            canvas.withTranslation(drawBounds.left.toFloat(), drawBounds.top.toFloat()) {
                val y = topText + textPadding

                // Thin stick from just above the chart's top line down to labelLineMargin above
                // the bar's top.
                drawRoundRect(
                    bounds.centerX() - labelLineWidth / 2f,
                    y - labelRound,
                    bounds.centerX() + labelLineWidth / 2f,
                    bounds.top - labelLineMargin,
                    labelRound,
                    labelRound,
                    labelPaint.first
                )

                val textSize = rangePaint.second.measureText(label) + textPadding * 2
                // Centers the pill on the column but keeps it inside the visible window. The
                // right-edge limit is applied last, so it wins when the window is narrower than
                // the pill.
                val x = min(
                    (availableWidth - textSize) + scroll,
                    max(
                        scroll.toFloat(),
                        bounds.centerX() - textSize / 2
                    )
                )
                // The pill fills the caption band above the chart, from 0 down to the top grid
                // line.
                drawRoundRect(
                    x,
                    0f,
                    x + textSize,
                    y,
                    labelRound,
                    labelRound,
                    barPaint
                )

                // Uses the full line height to place the baseline so the text sits roughly
                // centered in the pill.
                val textBounds = labelPaint.second.fontMetrics.let { ceil(it.descent - it.ascent) }
                drawText(
                    label,
                    x + textPadding,
                    textPadding * 3 / 4 + textBounds / 2,
                    labelPaint.second
                )
            }
        }
    }

    private fun drawBackground() {
        backgroundCanvas ?: initBackgroundDrawable()
        // Columns are recreated below, so stale ones must not survive.
        dayMetaInfos.clear()

        val drawBounds = bounds
        backgroundCanvas!!.save()
        backgroundCanvas!!.translate(drawBounds.left.toFloat(), drawBounds.top.toFloat())

        val width = drawBounds.width()
        val height = drawBounds.height()
        val weeksCount = max(1, data.size)
        // Gap width for slots minus one bars plus one gap per slot. For example, one week, 300 px
        // width and 32 px bars give (300 - 224) / 8 = 9.5 px. If the result is negative the bars
        // do not fit, and only the horizontal lines are drawn.
        val spaceWidth = (width - barWidth * (weeksCount * 8 - 1)).toFloat() / (weeksCount * 8)
        // Equals bottom minus top, the plotting height between the caption bands.
        val barHeight = height - topText - textPadding - bottomText - textPadding
        val top = topText + textPadding
        val bottom = height - bottomText - textPadding

        backgroundCanvas!!.drawRect(
            0f,
            top,
            width.toFloat(),
            top + lineSize,
            linePaint
        )

        // Middle line at half the bar height, marking 12 hours.
        backgroundCanvas!!.drawRect(
            0f,
            top + (barHeight - lineSize) / 2f,
            width.toFloat(),
            top + (barHeight + lineSize) / 2f,
            linePaint
        )

        backgroundCanvas!!.drawRect(
            0f,
            bottom - lineSize.toFloat(),
            width.toFloat(),
            bottom.toFloat(),
            linePaint
        )

        if (spaceWidth >= 0) {
            // Measures the suffix at its reduced size, then restores the paint to its base size
            // for the values.
            val size = rangePaint.first.textSize
            rangePaint.first.textSize = size * RANGE_FACTOR
            val hoursShortWidth = rangePaint.first.measureText(hoursShort)
            rangePaint.first.textSize = size

            for (i in 0 until weeksCount) {
                val week = data.getOrNull(i)
                for (j in 0..6) {
                    val value = week?.getOrNull(j)
                    // Left edge of bar j in week i; slot index i * 8 + 7 is never filled.
                    val prevWidth = (i * 8 + j) * (barWidth + spaceWidth) + spaceWidth
                    val centerX = prevWidth + barWidth / 2f
                    backgroundCanvas!!.drawRect(
                        centerX - lineSize / 2f,
                        top,
                        centerX + lineSize / 2f,
                        bottom.toFloat(),
                        linePaint
                    )
                    // Negative minutes draw only the grid line: no bar, text or touch column.
                    if (value != null && value.first >= 0) {
                        // Share of a full day (1440 minutes)
                        val factor = min(1f, value.first.toFloat() / 1440)
                        // For example, 360 minutes gives a factor of 0.25, putting the top a
                        // quarter of barHeight above bottom. Anything above 1440 minutes is capped
                        // at full height.
                        val innerY = bottom - barHeight * factor
                        backgroundCanvas!!.drawRoundRect(
                            prevWidth,
                            innerY,
                            prevWidth + barWidth,
                            bottom.toFloat(),
                            barRound,
                            barRound,
                            barPaint
                        )
                        if (!weekly) {
                            // Hours with one decimal in US locale, so the separator is a dot,
                            // capped at 24. 90 minutes gives 1.5, and 120 gives 2.0, trimmed to 2.
                            val hourValueString = String.format(Locale.US, "%.01f",
                                min(24f, value.first.toFloat() / 60)
                            ).let {
                                if (it.endsWith(".0")) {
                                    it.substring(0, it.length - 2)
                                } else {
                                    it
                                }
                            }
                            val hourValueStringWidth = rangePaint.first.measureText(hourValueString)
                            // Centers the value, a quarter-suffix gap and the suffix together over
                            // the bar.
                            val startTextX = prevWidth + (barWidth - (hourValueStringWidth + hoursShortWidth + hoursShortWidth / 4f)) / 2f
                            backgroundCanvas!!.drawText(
                                hourValueString,
                                startTextX,
                                innerY - textPadding,
                                rangePaint.first
                            )
                            rangePaint.first.textSize = size * RANGE_FACTOR
                            backgroundCanvas!!.drawText(
                                hoursShort,
                                startTextX + hourValueStringWidth + hoursShortWidth / 4f,
                                innerY - textPadding,
                                rangePaint.first
                            )
                            rangePaint.first.textSize = size
                        } else {
                            // Weekly mode records the bar rectangle for setTouch instead of
                            // printing values.
                            dayMetaInfos.add(DayColumnMetaInfo(
                                Rect(
                                    prevWidth.toInt(),
                                    innerY.toInt(),
                                    (prevWidth + barWidth).toInt(),
                                    bottom
                                ),
                                value.first,
                                value.second
                            ))
                        }
                    }
                    if (!weekly) {
                        // Rotates the names so column 0 is weekStart. With MONDAY (2), j = 0 gives
                        // index 1, and j = 6 wraps to index 0, Sunday.
                        val dayName = daysOfWeek[(j + weekStart - 1) % 7]
                        val dayNameWidth = rangePaint.second.measureText(dayName)
                        // The baseline at height minus descent keeps descenders inside the bounds.
                        backgroundCanvas!!.drawText(
                            dayName,
                            prevWidth + (barWidth - dayNameWidth) / 2f,
                            height - rangePaint.second.fontMetrics.descent,
                            rangePaint.second
                        )
                    }
                }
                if (weekly) {
                    // The caption spans from the week's first slot to one gap past its seventh
                    // bar.
                    val prevWidth = i * 8 * (barWidth + spaceWidth)
                    val nextWidth = (i * 8 + 7) * (barWidth + spaceWidth) + spaceWidth
                    // The last entry is the current week; with three weeks, i = 0 reads as two
                    // weeks ago.
                    val weeksAgo = weeksCount - i - 1
                    val wasText = when (weeksAgo) {
                        0 -> context.getString(R.string.this_week)
                        else -> context.getString(
                            R.string.ago_format,
                            context.resources.getQuantityString(
                                R.plurals.weeks_format,
                                weeksAgo,
                                weeksAgo
                            )
                        )
                    }
                    val wasTextWidth = rangePaint.second.measureText(wasText)
                    backgroundCanvas!!.drawText(
                        wasText,
                        prevWidth + (nextWidth - prevWidth - wasTextWidth) / 2f,
                        height - rangePaint.second.fontMetrics.descent,
                        rangePaint.second
                    )
                }
            }
        }
        backgroundCanvas!!.restore()
    }

    fun createCorner(left: Boolean): Drawable = CornerDrawable(left)

    /**
     * Hour axis for either side of the chart, sharing the outer sizes, suffix and line paint. Its
     * paint copies the caption color and value text size once at construction.
     */
    private inner class CornerDrawable(
        private val left: Boolean
    ) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = rangePaint.second.color
            textSize = rangePaint.first.textSize
            typeface = FONT_BOLD
        }

        override fun draw(canvas: Canvas) {
            val drawBounds = bounds
            // Insets match the chart's caption bands, so the axis spans the plotting area when
            // both drawables have the same height.
            val top = topText + textPadding
            val bottom = bottomText + textPadding

            canvas.withTranslation(drawBounds.left.toFloat(), drawBounds.top.toFloat() + top) {
                val width = drawBounds.width()
                val height = drawBounds.height() - top - bottom
                val size = paint.textSize
                paint.textSize = size * RANGE_FACTOR
                val maxHourWidth = paint.measureText(hoursShort)
                paint.textSize = size
                // The left axis draws its line on its right edge, facing the chart; the right axis
                // draws it on its left edge.
                if (left) {
                    drawRect(
                        width - lineSize.toFloat(),
                        0f,
                        width.toFloat(),
                        height.toFloat(),
                        linePaint
                    )
                } else {
                    drawRect(
                        0f,
                        0f,
                        lineSize.toFloat(),
                        height.toFloat(),
                        linePaint
                    )
                }

                // 24 sits on the top line and 12 on the middle line, at 0 and 0.5 of the height.
                sequenceOf(
                    "24" to 0f,
                    "12" to 0.5f
                ).forEach { pair ->
                    val hourValueStringWidth = paint.measureText(pair.first)
                    val startTextX = (if (left) {
                        // Right-aligns value and suffix, leaving a quarter-suffix margin plus the
                        // line width before the axis line.
                        width - (hourValueStringWidth + maxHourWidth / 4f + maxHourWidth) - (maxHourWidth * 1 / 4 + lineSize)
                    } else {
                        maxHourWidth * 1 / 4 + lineSize
                    }).toFloat()
                    // Subtracting half the negative ascent lowers the baseline so the text is
                    // roughly centered on its grid line.
                    val textY = pair.second * height - paint.fontMetrics.ascent / 2f

                    canvas.drawText(
                        pair.first,
                        startTextX,
                        textY,
                        paint
                    )
                    paint.textSize = size * RANGE_FACTOR
                    canvas.drawText(
                        hoursShort,
                        startTextX + hourValueStringWidth + maxHourWidth / 4f,
                        textY,
                        paint
                    )
                    paint.textSize = size
                }
            }
        }

        // Fits a two-character value, the suffix plus its quarter gap and quarter margin (1.5
        // suffix widths), and the line.
        override fun getIntrinsicWidth(): Int {
            val maxHourWidth = paint.measureText("00")

            val size = paint.textSize
            paint.textSize = size * RANGE_FACTOR
            val hoursShortWidth = paint.measureText(hoursShort)
            paint.textSize = size

            return maxHourWidth.toInt() +
                    ((hoursShortWidth * 6 / 4).toInt()) +
                    lineSize
        }

        override fun setAlpha(alpha: Int) {}

        override fun setColorFilter(colorFilter: ColorFilter?) {}

        @Suppress("DEPRECATION")
        override fun getOpacity() = PixelFormat.TRANSPARENT
    }

    /**
     * A touchable bar: its rectangle in chart coordinates before the drawable's offset, its
     * minutes, and its label text.
     */
    private data class DayColumnMetaInfo(
        val bounds: Rect,
        val value: Int,
        val label: String
    )
}
