/*
 * Draws a horizontal row of equal circles, one per item, and fills the circle at the current index
 * with the checked colour and every other circle with the unchecked colour. setCountAndIndex
 * stores the count and index and requests a redraw, which is the only way the row changes. draw
 * centres the row's intrinsic size inside the bounds.
 */
package com.obtavan.netnanny.screens.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

import com.obtavan.netnanny.screens.dp

import ru.escapetech.zift.parent.R

class SizzlePagerDrawable(context: Context) : Drawable() {

    private val radius = context.dp(8f).toInt()
    private val padding = context.dp(16f).toInt()

    private val colorChecked = ContextCompat.getColor(context, R.color.wisteria)
    private val colorUnchecked = ContextCompat.getColor(context, R.color.unchecked)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var count = 0
    private var index = 0

    /**
     * Redraws only when the count or index actually changes. An index outside 0 until count leaves
     * every circle unchecked.
     */
    fun setCountAndIndex(count: Int, index: Int) {
        if (this.count != count || this.index != index) {
            this.count = count
            this.index = index
            invalidateSelf()
        }
    }

    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    @Suppress("DEPRECATION")
    override fun getOpacity(): Int {
        return PixelFormat.TRANSPARENT
    }

    override fun getIntrinsicWidth(): Int {
        // Sums the diameters and the gaps between circles. With count 3, radius 8dp and padding
        // 16dp the width is 48 + 32 = 80dp. With count 0 the single negative gap would give -16dp,
        // so max keeps the width at 0.
        return Math.max(0, radius * 2 * count + padding * (count - 1))
    }

    override fun getIntrinsicHeight(): Int {
        return radius * 2
    }

    override fun draw(canvas: Canvas) {
        val bounds = bounds

        canvas.save()

        // Centres the row in the bounds. When the bounds are smaller than the row, the offset is
        // negative and the row spills over both edges equally.
        canvas.translate(
            bounds.left + (bounds.width() - intrinsicWidth) / 2f,
            bounds.top + (bounds.height() - intrinsicHeight) / 2f
        )

        for (i in 0 until count) {
            paint.color = if (i == index) colorChecked else colorUnchecked
            canvas.drawCircle(radius.toFloat(), radius.toFloat(), radius.toFloat(), paint)
            // Moves one diameter plus one gap to the right, so every circle is drawn at the same
            // local centre (radius, radius).
            canvas.translate(radius * 2f + padding, 0f)
        }

        canvas.restore()
    }
}
