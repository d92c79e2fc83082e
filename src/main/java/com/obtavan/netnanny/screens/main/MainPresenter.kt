/*
 * Presenter for the main screen. On start it checks Google Play services and asks the view for an
 * error dialog when the problem can be resolved by the user. Logout signs out both controllers and
 * then navigates to sign-in.
 */
package com.obtavan.netnanny.screens.main

import com.obtavan.netnanny.core.controllers.DataCollectionController
import com.obtavan.netnanny.core.controllers.ParentController
import com.obtavan.netnanny.screens.base.NavigationPresenter
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import ru.escapetech.zift.parent.global.Application

class MainPresenter(override val view: MainContract.View) : NavigationPresenter(view), MainContract.Presenter {

    override fun onStart() {
        super.onStart()

        checkGooglePlayServicesAvailable()
    }

    private fun checkGooglePlayServicesAvailable() {

        try {

            val googleApiAvailability = GoogleApiAvailability.getInstance()

            val status = googleApiAvailability.isGooglePlayServicesAvailable(Application.self)

            // A status that is not a success and can't be resolved by the user shows nothing, and
            // any exception from the check is swallowed.
            if (status != ConnectionResult.SUCCESS) {

                if (googleApiAvailability.isUserResolvableError(status)) {

                    view.showGooglePlayServicesErrorDialog(status)
                }
            }
        } catch (ignored: Exception) {
        }
    }

    override fun doLogout() {

        // Both controllers are logged out before navigation, data collection first.
        DataCollectionController.logout()
        ParentController.logout()

        navigate { view.navigateToSignIn() }
    }
}
