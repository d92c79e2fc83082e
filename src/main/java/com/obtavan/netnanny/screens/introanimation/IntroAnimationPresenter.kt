/*
 * After start, waits a fixed 6500 through the shared delay helper, then tells the main presenter
 * the intro has finished.
 */
package com.obtavan.netnanny.screens.introanimation

import com.obtavan.netnanny.screens.base.BasePresenter
import com.obtavan.netnanny.utils.delay

class IntroAnimationPresenter(override val view: IntroAnimationContract.View) : BasePresenter<IntroAnimationContract.View>(), IntroAnimationContract.Presenter {
    override fun onStart() {
        super.onStart()
        // Added to compositeDisposable so the pending callback is bound to the presenter's
        // disposal. A null mainPresenter makes the callback a no-op.
        compositeDisposable.add(
            delay(6500) {
                mainPresenter?.doIntroAnimationFinished()
            })
    }
}
