/*
 * Copies each animation frame's value onto the alpha of the fragment's newEvents view, so the view
 * fades in while the animator from ShowNewEventsRunnable runs.
 */
package com.obtavan.netnanny.screens.events.feeds

import android.animation.ValueAnimator
import android.widget.TextView

import ru.escapetech.zift.parent.R

internal class ShowNewEventsAlphaListener(private val runnable: ShowNewEventsRunnable) :
    ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator?) {
        runnable.fragment.requireView().findViewById<TextView>(R.id.newEvents)?.run {
            // The value is a Float because the animator is built with ValueAnimator.ofFloat.
            alpha = animation!!.animatedValue as Float
        }
    }
}
