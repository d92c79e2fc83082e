package com.obtavan.netnanny.screens.schedule

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.obtavan.netnanny.screens.ScheduleDrawable
import device.Device
import device.phone
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.escapetech.zift.parent.R

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScheduleJobsTest {
    // The screen as drawn: drawables get their bounds when the view is drawn.
    private fun drawn(v: View) = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }

    private fun touch(device: Device, v: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) v.dispatchTouchEvent(MotionEvent.obtain(t, t, a, x, y, 0))
        device.settle()
    }

    private fun openSchedule(device: Device) {
        device.tap("OK")
        device.tap("userAvatar")
        device.settle(1000)
        device.tap("roundFrame")
        device.tap("editSchedule")
    }

    private fun dayX(device: Device, day: Int): Float {
        val v = device.find("schedule")
        drawn(v)
        return (0 until v.width).filter { (v.background as ScheduleDrawable).dayOfWeekIndex(it.toFloat(), v.height / 2f) == day }.average().toFloat()
    }

    @Test
    fun weekShowsEachDaysBlocksInTheirModesColours() = phone { device, _ ->
        openSchedule(device)
        val v = device.find("schedule")
        val image = drawn(v)
        fun column(day: Int) = dayX(device, day).toInt().let { x -> (0 until v.height).map { image.getPixel(x, it) }.toSet() }
        val noInternet = ContextCompat.getColor(v.context, R.color.wisteria)
        val pause = ContextCompat.getColor(v.context, R.color.buckthorn)
        assertTrue(column(1).containsAll(listOf(noInternet, pause)))
        assertTrue(pause in column(6) && noInternet !in column(6))
        touch(device, v, dayX(device, 1), v.height / 2f)
        assertTrue(device.screen().contains("Edit schedule"))
    }
}
