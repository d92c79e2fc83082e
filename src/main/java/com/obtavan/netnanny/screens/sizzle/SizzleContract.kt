/*
 * Defines the view and presenter pair for a paged screen. The presenter receives page changes and
 * button clicks, and the view shows the screens at an index and toggles subscription availability.
 */
package com.obtavan.netnanny.screens.sizzle

import com.obtavan.netnanny.core.model.SizzleScreens
import com.obtavan.netnanny.screens.base.BaseContract

interface SizzleContract {

    interface View : BaseContract.View {
        fun displayScreens(sizzleScreens: SizzleScreens, index: Int)
        fun displayIndex(index: Int)
        fun setSubscriptionAvailable(value: Boolean)
    }

    interface Presenter : BaseContract.Presenter<View> {
        fun onPageChanged(index: Int)
        fun onButtonClicked()
        fun onGetSubscriptionsClicked()
    }

}
