/*
 * A thin horizontal divider line. Its colour is the theme's primary text colour with its alpha
 * divided by 15, and its minimum height comes from context.dp(1f). onMeasure reports that height
 * plus the vertical padding, and onDraw fills only that band between the horizontal paddings. The
 * init block runs after whichever constructor is called, so paint and workRect are ready before
 * the first measure or draw.
 */
package com.obtavan.netnanny.screens.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.obtavan.netnanny.screens.dp
import com.obtavan.netnanny.screens.resourceFromAttr

class DividerView : View {
    private val paint: Paint
    private val workRect: Rect

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context) : super(context)

    init {
        val color = ContextCompat.getColor(context, context.resourceFromAttr(android.R.attr.textColorPrimary))

        paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Integer division keeps the red, green and blue channels but cuts alpha, so an opaque
            // 255 becomes 17.
            this.color = Color.argb(Color.alpha(color) / 15, Color.red(color), Color.green(color), Color.blue(color))
        }
        minimumHeight = context.dp(1f).toInt()
        workRect = Rect()
    }

    /**
     * This matches View.getDefaultSize except for AT_MOST, which takes the smaller of the limit
     * and the default, so a wrap_content divider does not stretch to the parent's height; for
     * example AT_MOST 200 with a default of 5 gives 5.
     */
    private fun getDefaultDividerSize(defaultSize: Int, measureSpec: Int): Int {
        val specSize = MeasureSpec.getSize(measureSpec)

        return when (MeasureSpec.getMode(measureSpec)) {
            MeasureSpec.AT_MOST -> Math.min(specSize, defaultSize)
            MeasureSpec.EXACTLY -> specSize
            MeasureSpec.UNSPECIFIED -> defaultSize
            else -> defaultSize
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
                getDefaultSize(minimumWidth, widthMeasureSpec),
                getDefaultDividerSize(minimumHeight + paddingTop + paddingBottom, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        // Only minimumHeight rows below paddingTop are filled, whatever the measured height is, so
        // paddingBottom and any extra height stay blank.
        workRect.set(paddingLeft, paddingTop, width - paddingRight, paddingTop + minimumHeight)
        canvas.drawRect(workRect, paint)
    }
}
