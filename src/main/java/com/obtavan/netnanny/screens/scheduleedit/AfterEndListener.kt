/*
 * Runs the given action each time an animation ends, while the other animator callbacks keep the
 * adapter's empty defaults.
 */
package com.obtavan.netnanny.screens.scheduleedit

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

internal class AfterEndListener(private val action: () -> Unit) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator?) = action()
}
