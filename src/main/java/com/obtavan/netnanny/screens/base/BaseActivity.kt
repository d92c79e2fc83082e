/*
 * Starts the API socket each time a derived activity starts, and waits for it and stops it each
 * time the activity stops.
 */
package com.obtavan.netnanny.screens.base

import com.obtavan.netnanny.api.NetNannyApi

abstract class BaseActivity : FinishAwareActivity() {

    override fun onStart() {
        super.onStart()
        NetNannyApi.startSocket()
    }

    override fun onStop() {
        super.onStop()
        NetNannyApi.waitAndStopSocket()
    }
}
