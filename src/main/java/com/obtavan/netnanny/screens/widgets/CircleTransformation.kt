/*
 * Crops the bitmap to its centred square, paints that through a shader as a filled circle on a new
 * bitmap, and returns an immutable copy.
 */
package com.obtavan.netnanny.screens.widgets

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader

import com.squareup.picasso.Transformation

class CircleTransformation : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val size = Math.min(source.width, source.height)

        // For a 200x100 source, size is 100, so x is 50 and y is 0.
        val x = (source.width - size) / 2
        val y = (source.height - size) / 2

        val squaredBitmap = Bitmap.createBitmap(source, x, y, size, size)
        // createBitmap may hand back the source itself when the crop covers it, so the source is
        // recycled only when a new bitmap was made.
        if (squaredBitmap != source) {
            source.recycle()
        }

        val bitmap = Bitmap.createBitmap(size, size, source.config)

        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val shader = BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.shader = shader
        paint.isAntiAlias = true

        val r = size / 2f
        canvas.drawCircle(r, r, r, paint)

        squaredBitmap.recycle()
        return bitmap.copy(bitmap.config, false)
    }

    override fun key(): String {
        // Picasso uses this key to tell cached transformed results apart.
        return "circle"
    }
}
