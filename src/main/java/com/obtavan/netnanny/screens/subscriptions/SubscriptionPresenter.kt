/*
 * Handles the subscription screen's actions and keeps its view in step with premium state.
 * Subscribe starts billing through mainPresenter, and cancel and the two legal links open URLs
 * through it. Subscribe and cancel also log an analytics event. On start the view is rendered once
 * right away and again on each premiumState emission, observed on the main thread, and the
 * screen-view event depends on the current premium value.
 */
package com.obtavan.netnanny.screens.subscriptions

import com.obtavan.netnanny.core.GlobalStates
import com.obtavan.netnanny.core.controllers.BillingController
import com.obtavan.netnanny.core.controllers.DataCollectionController
import com.obtavan.netnanny.core.controllers.ParentController
import com.obtavan.netnanny.screens.base.BasePresenter

import io.reactivex.android.schedulers.AndroidSchedulers

import ru.escapetech.zift.parent.global.Application

class SubscriptionPresenter(override val view: SubscriptionContract.View) :
    BasePresenter<SubscriptionContract.View>(), SubscriptionContract.Presenter {

    override fun onSubscribeClicked() {
        mainPresenter?.doBilling(false)
        DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_SUBSCRIPTION_SUBSCRIBE)
    }

    override fun onCancelSubscriptionClicked() {
        // The store link carries the subscription SKU and this app's package name as query
        // parameters.
        mainPresenter?.doUrlClicked("https://play.google.com/store/account/subscriptions?sku=" + BillingController.subSku + "&package=" + Application.self.packageName)
        DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_SUBSCRIPTION_CANCEL_CANCEL)
    }

    override fun onTermsOfUseClicked() {
        mainPresenter?.doUrlClicked("https://vendor.example/legal/terms-conditions/")
    }

    override fun onPrivacyPolicyClicked() {
        mainPresenter?.doUrlClicked("https://vendor.example/legal/privacy-policy/")
    }

    override fun onStart() {
        super.onStart()
        view.setSubscriptionAvailable(ParentController.isSubscriptionAvailable)
        compositeDisposable.addAll(
            GlobalStates.premiumState
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // The emitted value is ignored, and each emission re-reads
                    // ParentController.isSubscriptionAvailable.
                    view.setSubscriptionAvailable(ParentController.isSubscriptionAvailable)
                }
            ,
        )
        // A null value counts as not premium, so it logs SCREEN_SUBSCRIPTION.
        val isPremium = GlobalStates.premiumState.value == true
        DataCollectionController.sendEvent(
            if(isPremium) DataCollectionController.Event.SCREEN_CANCEL
            else DataCollectionController.Event.SCREEN_SUBSCRIPTION
        )
    }

}
