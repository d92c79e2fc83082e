/*
 * View and presenter contracts for the splash screen, adding nothing new.
 */
package com.obtavan.netnanny.screens.splash

import com.obtavan.netnanny.screens.base.BaseContract

interface SplashContract {

    interface View : BaseContract.View

    interface Presenter : BaseContract.Presenter<View>
}
