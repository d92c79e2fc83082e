/*
 * Presenter for the named locations screen. On start it asks LocationsController for the named
 * locations and binds every stored NamedLocation to the view as a live result, with no filter.
 * Tapping a location opens it for editing through the main presenter.
 */
package com.obtavan.netnanny.screens.namedlocations

import com.obtavan.netnanny.core.controllers.LocationsController
import com.obtavan.netnanny.core.model.NamedLocation
import com.obtavan.netnanny.screens.base.BasePresenter
import io.realm.Realm

class NamedLocationsPresenter(override val view: NamedLocationsContract.View) : BasePresenter<NamedLocationsContract.View>(), NamedLocationsContract.Presenter {

    override fun onLocationClicked(location: NamedLocation) {
        // The second argument is passed as true for every tapped location.
        mainPresenter?.doEditNamedLocation(location.id, true)
    }

    override fun onStart() {
        super.onStart()

        LocationsController.getNamedLocations()

        view.bindLocations(Realm.getDefaultInstance()
                .where(NamedLocation::class.java)
                .findAll())
    }
}
