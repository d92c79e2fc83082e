/*
 * Declares the intro animation screen's view and presenter, adding nothing to the base contracts.
 */
package com.obtavan.netnanny.screens.introanimation

import com.obtavan.netnanny.screens.base.BaseContract

interface IntroAnimationContract {
    interface View : BaseContract.View

    interface Presenter : BaseContract.Presenter<View>
}
