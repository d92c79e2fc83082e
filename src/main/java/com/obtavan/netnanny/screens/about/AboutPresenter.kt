/*
 * Drives the About screen. On every start it pushes fixed version and build strings to the view
 * and logs a screen event; a portal tap opens the portal page through the main presenter and logs
 * a button event.
 */
package com.obtavan.netnanny.screens.about

import com.obtavan.netnanny.core.controllers.DataCollectionController
import com.obtavan.netnanny.screens.base.BasePresenter

class AboutPresenter(override val view: AboutContract.View) : BasePresenter<AboutContract.View>(), AboutContract.Presenter {
    override fun onPortalClicked() {
        mainPresenter?.doUrlClicked("https://vendor.example/parent-portal/")
        DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_ABOUT_PORTAL)
    }

    override fun onStart() {
        super.onStart()
        view.setVersionAndBuild("10.6.6", 10660.toString())
        DataCollectionController.sendEvent(DataCollectionController.Event.SCREEN_ABOUT)
    }
}
