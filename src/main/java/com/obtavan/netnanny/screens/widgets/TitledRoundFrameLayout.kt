/*
 * Draws a rounded outline frame around a single child view, with an optional uppercase title that
 * sits in a gap cut into the top edge. The setter of frameColor and onSizeChanged both rebuild the
 * paint and re-split the title into at most two lines that fit the current width. onSizeChanged
 * then pads and remeasures the child below the title and rebuilds the outline path, which onDraw
 * strokes before drawing the title text. The title, its text size and the icon flag come from
 * styled attributes and are read once at construction.
 */
package com.obtavan.netnanny.screens.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.util.SizeF
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import com.obtavan.netnanny.screens.FONT_NORMAL
import com.obtavan.netnanny.screens.dp
import ru.escapetech.zift.parent.R
import java.util.Locale

class TitledRoundFrameLayout : FrameLayout {
    private val frameOutlineWidth = dp(context, 1f)
    private var titleTextSize = dp(context, 8f)
    private val spacing = dp(context, 2f)
    private val framePadding = dp(context, 10f)
    private val frameRadius = dp(context, 6f)
    private val buttonSize = dp(context, 36f)
    /**
     * Derived from the 8dp default before the attribute in init can change titleTextSize, so this
     * stays 1.6dp whatever size the title uses.
     */
    private val extraPadding = titleTextSize / 5f
    private lateinit var frameTextPaint: Paint
    private val path = Path()
    private var title = ""
    /**
     * Assigned only through initGraphics, so it must run before onDraw or onSizeChanged read it;
     * the frameColor assignment in init ensures this.
     */
    private lateinit var textSize: SizeF
    private var frameTopOffset = 0f
    private val textLines = mutableListOf<String>()
    var frameColor: Int = Color.WHITE
        set(value) {
            field = value
            // During construction this runs while title is still empty; onSizeChanged later
            // repeats it with the real title and width.
            initGraphics()
            invalidate()
        }
    private var hasIcon = false

    constructor(context: Context) : super(context) {
        init(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs, defStyleAttr)
    }

    private fun initGraphics() {
        frameTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = frameColor
            strokeWidth = frameOutlineWidth
            textSize = titleTextSize
            // Inside apply this textSize is the Paint's own, just set to titleTextSize, and
            // letterSpacing is in em units.
            letterSpacing = textSize / 100f
            typeface = FONT_NORMAL
        }
        textSize = calculateTextSize()
    }

    /**
     * The loop shortens i one step past the word count that fits, so take(i + 1) restores it.
     * Example: for "NET USAGE TODAY", if only "NET USAGE" fits, i goes 3 to 2 to 1, the first line
     * is "NET USAGE" and the second is "TODAY". If nothing fits, for example at zero width, the
     * first line is the first word alone.
     */
    private fun calculateTextSize(): SizeF {
        var textWidth = Float.MAX_VALUE
        val words = title.split(" ")
        val maxWidth = width - 2 * framePadding - 4 * spacing
        var i = words.size
        // Drop trailing words until the first line fits; the rest goes to a second line
        while (i > 0 && textWidth > maxWidth) {
            val line = words.take(i).joinToString(" ")
            textWidth = frameTextPaint.measureText(line)
            i -= 1
        }
        val firstLine = words.take(i + 1).joinToString(" ")
        val secondLine = words.drop(i + 1).joinToString(" ")
        val fontMetrics = frameTextPaint.fontMetrics
        textLines.clear()
        textLines.add(firstLine)
        if (secondLine.isNotBlank()) {
            textLines.add(secondLine)
        }
        return SizeF(
            frameTextPaint.measureText(firstLine),
            -fontMetrics.descent - fontMetrics.ascent
        )
    }

    private fun init(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        setWillNotDraw(false)
        val typedArray = context.obtainStyledAttributes(
            attrs, R.styleable.TitledRoundFrameLayout, defStyleAttr, 0
        )
        val defTypedValue = TypedValue()
        context.theme.resolveAttribute(R.attr.colorOnSurface, defTypedValue, true)
        frameColor = typedArray.getColor(0, defTypedValue.data)
        hasIcon = typedArray.getBoolean(1, false)
        title = typedArray.getString(2)?.uppercase(Locale.getDefault()) ?: ""
        titleTextSize = typedArray.getDimension(3, titleTextSize)
        typedArray.recycle()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        initGraphics()
        // Assumes at least one child. A child with CENTER_VERTICAL gravity keeps its own padding
        // and measure.
        val firstLayout = getChildAt(0).layoutParams as LayoutParams
        if (firstLayout.gravity != Gravity.CENTER_VERTICAL) {
            // 1dp outline plus 4dp inset. Each title line adds 1.5 text heights to the top
            // padding: with a 10px height and two lines, that is 30px.
            val padding = frameOutlineWidth.toInt() + dp(context, 4f).toInt()
            val textHeight = if (title.isBlank()) {
                0
            } else {
                (textSize.height * 1.5f).toInt()
            }
            setPadding(padding, padding + textHeight * textLines.size, padding, padding)
            val widthSize = width - paddingLeft - paddingRight
            val heightSize = height - paddingTop - paddingBottom
            val widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY)
            val heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY)
            // Remeasures the child at the new padded size, because the padding changes after
            // layout has already measured it.
            getChildAt(0).measure(widthMeasureSpec, heightMeasureSpec)
        }
        val width = right - left - frameOutlineWidth
        // Matches the height in onDraw, where the canvas is shifted down by half the title height
        // so the top edge runs through the title's vertical middle.
        val height = (bottom - top).toFloat() - textSize.height - extraPadding - frameOutlineWidth
        path.rewind()
        // The gap left in the top edge runs from frameRadius + framePadding to skippedCorner: the
        // title width plus 2 * spacing on each side.
        val skippedCorner = frameRadius + framePadding + if (title.isBlank()) {
            0f
        } else {
            2 * spacing + textSize.width + 2 * spacing
        }
        // The path runs clockwise from the right end of the gap and closes at its left end, so the
        // top edge stays open under the title.
        path.moveTo(skippedCorner, frameTopOffset)
        path.lineTo(width - frameRadius, frameTopOffset)

        // top-right corner
        path.arcTo(
            width - 2 * frameRadius, frameTopOffset, width, frameTopOffset + 2 * frameRadius,
            -90f, 90f, false
        )

        path.lineTo(width, height - frameRadius)

        // bottom-right corner
        path.arcTo(
            width - 2 * frameRadius,
            frameTopOffset + (height - 2 * frameRadius),
            width,
            height,
            0f,
            90f,
            false
        )

        path.lineTo(frameRadius, height)

        // bottom-left corner
        path.arcTo(
            0f,
            (height - 2 * frameRadius),
            0f + frameRadius * 2,
            height,
            90f,
            90f,
            false
        )

        path.lineTo(0f, frameRadius + frameTopOffset)

        // top-left corner
        path.arcTo(
            0f, frameTopOffset, 0f + frameRadius * 2, frameTopOffset + frameRadius * 2,
            180f, 90f, false
        )

        path.lineTo(frameRadius + framePadding, frameTopOffset)
    }

    override fun onDraw(canvas: Canvas) {
        val width = width - frameOutlineWidth
        val height = height.toFloat() - textSize.height - extraPadding - frameOutlineWidth
        canvas.save()
        canvas.translate(
            frameOutlineWidth / 2f,
            textSize.height / 2f + extraPadding / 2 + frameOutlineWidth / 2f
        )
        if (title.isNotBlank()) {
            canvas.save()
            // Limits the tint to a strip buttonSize wide at the right edge. This happens only when
            // a title is present.
            canvas.clipRect(
                width - buttonSize + frameOutlineWidth,
                0f + frameTopOffset,
                width,
                height
            )
            if (hasIcon) {
                frameTextPaint.alpha = 25
                // Filled rather than outlined, because the paint leaves each onDraw in FILL style.
                // An alpha of 25 of 255 gives a faint tint, and alpha is reset to 255 so the
                // outline and text draw opaque.
                canvas.drawRoundRect(0f, 0f, width, height, frameRadius, frameRadius, frameTextPaint)
                frameTextPaint.alpha = 255
            }
            canvas.restore()
        }
        frameTextPaint.style = Paint.Style.STROKE
        canvas.drawPath(path, frameTextPaint)
        frameTextPaint.style = Paint.Style.FILL
        if (title.isNotBlank()) {
            canvas.drawText(
                textLines.first(),
                frameRadius + framePadding + 2 * spacing,
                frameTopOffset + (textSize.height + frameOutlineWidth) / 2,
                frameTextPaint
            )
            textLines.getOrNull(1)?.also {
                canvas.drawText(
                    it,
                    (width - frameTextPaint.measureText(it)) / 2,
                    frameTopOffset + 2 * textSize.height +
                        (textSize.height + frameOutlineWidth) / 2f,
                    frameTextPaint
                )
            }
        }
        canvas.restore()
        // Runs after restore, so drawing done by the superclass does not inherit the translation.
        super.onDraw(canvas)
    }
}
