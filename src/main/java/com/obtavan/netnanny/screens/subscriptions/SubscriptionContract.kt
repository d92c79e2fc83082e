/*
 * Defines the subscription screen's contract: the presenter takes four user actions and the view
 * gets one boolean that switches its display.
 */
package com.obtavan.netnanny.screens.subscriptions

import com.obtavan.netnanny.screens.base.BaseContract

interface SubscriptionContract {

    interface View : BaseContract.View {
        fun setSubscriptionAvailable(value: Boolean)
    }

    interface Presenter : BaseContract.Presenter<View> {
        fun onSubscribeClicked()
        fun onCancelSubscriptionClicked()
        fun onTermsOfUseClicked()
        fun onPrivacyPolicyClicked()
    }

}
