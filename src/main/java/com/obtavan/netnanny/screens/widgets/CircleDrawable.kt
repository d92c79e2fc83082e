/*
 * A Drawable that paints a solid circle in the button_child color and, when a bitmap is given,
 * overlays that bitmap clipped to the same circle. The circle is centered in the bounds with a
 * radius of half the shorter side. The bitmap drawable is stretched to the full bounds through
 * setBounds, and the clipping comes from a mask layer followed by an SRC_IN layer.
 */
package com.obtavan.netnanny.screens.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

import ru.escapetech.zift.parent.R

class CircleDrawable(context: Context, bitmap: Bitmap?) : Drawable() {
    private val bitmap = bitmap
    /**
     * It tracks this drawable's bounds through setBounds and is drawn only when bitmap is
     * non-null.
     */
    private val bitmapDrawable = BitmapDrawable(context.resources, bitmap)
    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.button_child) }
    private val blackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xff000000.toInt() }
    /**
     * SRC_IN keeps source pixels only where the layer below already has pixels, which here is the
     * black circle.
     */
    private val drawablePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN) }

    override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        super.setBounds(left, top, right, bottom)
        bitmapDrawable.bounds = Rect(left, top, right, bottom)
    }

    /**
     * Alpha and color filters are ignored, so the drawable always renders with its fixed paints.
     */
    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    override fun getOpacity() = PixelFormat.TRANSPARENT

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        val cx = bounds.centerX().toFloat()
        val cy = bounds.centerY().toFloat()
        // For bounds of 200 by 120, the radius is 60, so the circle fits the shorter side.
        val radius = Math.min(bounds.width(), bounds.height()) / 2f
        canvas.drawCircle(cx, cy, radius, circlePaint)

        bitmap?.let {
            // The first layer receives the black circle as a mask. The second layer, composited
            // with drawablePaint, trims the bitmap to that mask. restoreToCount(saveCount) then
            // merges both layers back over the colored circle.
            val saveCount = canvas.saveLayer(bounds.left.toFloat(), bounds.top.toFloat(), bounds.right.toFloat(), bounds.bottom.toFloat(), null)
            canvas.drawCircle(cx, cy, radius, blackPaint)
            canvas.saveLayer(bounds.left.toFloat(), bounds.top.toFloat(), bounds.right.toFloat(), bounds.bottom.toFloat(), drawablePaint)
            bitmapDrawable.draw(canvas)
            canvas.restoreToCount(saveCount)
        }
    }
}
