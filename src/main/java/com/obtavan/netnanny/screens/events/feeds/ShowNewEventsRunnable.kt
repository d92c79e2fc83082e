/*
 * Shows the newEvents banner. It resets the banner's vertical offset, makes it visible and fades
 * its alpha from 0 to 1 with a new animator stored on the fragment.
 */
package com.obtavan.netnanny.screens.events.feeds

import android.animation.ValueAnimator
import android.view.animation.AccelerateInterpolator
import android.widget.TextView

import com.obtavan.netnanny.screens.visible

import ru.escapetech.zift.parent.R

internal class ShowNewEventsRunnable(
    val fragment: FeedsFragment
) : Runnable {

    override fun run() {
        fragment.requireView().findViewById<TextView>(R.id.newEvents)?.translationY = 0.0f
        fragment.requireView().findViewById<TextView>(R.id.newEvents)?.visible(true)
        // Cancelling any earlier animator first stops two fades from writing alpha at the same
        // time.
        fragment.newEventsAnimator?.cancel()
        fragment.newEventsAnimator = ValueAnimator.ofFloat(0.0f, 1.0f).apply {
            addUpdateListener(ShowNewEventsAlphaListener(this@ShowNewEventsRunnable))
            // The fade waits 100 ms and then lasts 100 ms, so the banner reaches full opacity
            // about 200 ms after start.
            startDelay = 100
            duration = 100
            interpolator = AccelerateInterpolator()
            start()
        }
    }
}
