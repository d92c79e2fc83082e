/*
 * Runs onFinish once when the activity is ending: either after finish() is called, or when pause,
 * stop or destroy sees isFinishing as true.
 */
package com.obtavan.netnanny.screens.base

import androidx.appcompat.app.AppCompatActivity

abstract class FinishAwareActivity : AppCompatActivity() {

    /**
     * Set on the first onFinish call, so later callbacks skip it.
     */
    private var finished = false

    open fun onFinish() {

    }

    private fun checkFinish(force: Boolean) {
        if (!finished && (force || isFinishing)) {
            finished = true
            onFinish()
        }
    }

    override fun onPause() {
        super.onPause()
        checkFinish(false)
    }

    override fun onStop() {
        super.onStop()
        checkFinish(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        checkFinish(false)
    }

    override fun finish() {
        super.finish()
        checkFinish(true)
    }
}
