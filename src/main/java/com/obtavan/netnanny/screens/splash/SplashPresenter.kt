/*
 * Starts a five-second timer when the splash screen starts, then tells the main presenter the
 * splash timed out.
 */
package com.obtavan.netnanny.screens.splash

import com.obtavan.netnanny.screens.base.BasePresenter
import com.obtavan.netnanny.utils.delay

class SplashPresenter(override val view: SplashContract.View) : BasePresenter<SplashContract.View>(),
    SplashContract.Presenter {

    override fun onStart() {
        super.onStart()
        compositeDisposable.add(delay(5_000) {
            mainPresenter?.doSplashTimeout()
        })
    }
}
