/*
 * The general settings screen contract: the presenter receives three button taps, and the view can
 * only show or hide the subscription entry.
 */
package com.obtavan.netnanny.screens.generalsettings

import com.obtavan.netnanny.screens.base.BaseContract

interface GeneralSettingsContract {
    interface View : BaseContract.View {
        fun setSubscriptionVisibility(value: Boolean)
    }

    interface Presenter : BaseContract.Presenter<View> {
        fun onChangePasswordClicked()
        fun onSubscriptionClicked()
        fun onLogoutClicked()
    }
}
