/*
 * Routes taps on the general settings screen to mainPresenter navigation. On each start, it hides
 * the subscription entry when ParentController reports subscriptions as disabled, and it logs a
 * screen event.
 */
package com.obtavan.netnanny.screens.generalsettings

import com.obtavan.netnanny.core.GlobalStates
import com.obtavan.netnanny.core.controllers.DataCollectionController
import com.obtavan.netnanny.core.controllers.ParentController
import com.obtavan.netnanny.screens.base.BasePresenter

class GeneralSettingsPresenter(override val view: GeneralSettingsContract.View) : BasePresenter<GeneralSettingsContract.View>(), GeneralSettingsContract.Presenter {
    override fun onChangePasswordClicked() {
        mainPresenter?.doChangePassword()
    }

    override fun onSubscriptionClicked() {
        mainPresenter?.doSubscription()

        // Navigation always happens, but the event is logged only when premiumState is exactly
        // true.
        if (GlobalStates.premiumState.value == true) {
            DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_GENERAL_SETTINGS_SUBSCRIPTIONS)
        }
    }

    override fun onLogoutClicked() {
        mainPresenter?.doLogout()
    }

    override fun onStart() {
        super.onStart()
        // Negated: a disabled subscription means the row is hidden.
        view.setSubscriptionVisibility(!ParentController.isSubscriptionDisabled)

        DataCollectionController.sendEvent(DataCollectionController.Event.SCREEN_GENERAL_SETTINGS)
    }
}
