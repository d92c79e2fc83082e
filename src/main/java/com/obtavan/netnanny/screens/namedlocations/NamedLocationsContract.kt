/*
 * Interfaces linking the named locations list screen, where the view binds a Realm collection and
 * the presenter handles a tapped location.
 */
package com.obtavan.netnanny.screens.namedlocations

import com.obtavan.netnanny.core.model.NamedLocation
import com.obtavan.netnanny.screens.base.BaseContract
import io.realm.OrderedRealmCollection

interface NamedLocationsContract {

    interface Presenter : BaseContract.Presenter<View> {

        fun onLocationClicked(location: NamedLocation)
    }

    interface View : BaseContract.View {

        fun bindLocations(data: OrderedRealmCollection<NamedLocation>)
    }
}
