/*
 * Interfaces linking the main screen's presenter and view, adding logout, the active screen's
 * presenter and a Play services error dialog.
 */
package com.obtavan.netnanny.screens.main

import com.obtavan.netnanny.screens.base.BaseContract
import com.obtavan.netnanny.screens.base.NavigationContract

interface MainContract {

    interface Presenter : NavigationContract.Presenter {

        fun doLogout()
    }

    interface View : NavigationContract.View {

        val currentScreenPresenter: BaseContract.Presenter<*>?

        fun showGooglePlayServicesErrorDialog(errorCode: Int)
    }
}
