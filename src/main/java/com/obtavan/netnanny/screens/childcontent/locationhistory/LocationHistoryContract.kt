/*
 * Declares the view and presenter pair for a location history screen, both extending the generic
 * list contract for HistoryLocation. The presenter pushes maps of devices, named locations and
 * user statuses, along with camera and map state, into the view. The view reports camera moves,
 * taps and the history panel toggle back to the presenter.
 */
package com.obtavan.netnanny.screens.childcontent.locationhistory

import com.obtavan.netnanny.core.model.HistoryLocation
import com.obtavan.netnanny.core.model.NamedLocation
import com.obtavan.netnanny.core.model.UserDevice
import com.obtavan.netnanny.core.model.UserStatus
import com.obtavan.netnanny.screens.list.ListContract

interface LocationHistoryContract {
    interface View : ListContract.View<HistoryLocation> {
        fun setAutoPosition(value: Boolean)
        fun setDevices(devices: Map<String, UserDevice>)
        fun setNamedLocations(locations: Map<String, NamedLocation>)
        fun setUserStatus(status: Map<String, UserStatus>)
        fun showMapStub(value: Boolean)
        /**
         * The location is null to clear the map. fromGesture and index are true and the row index
         * only when a list entry was tapped, and false and null for automatic positioning.
         */
        fun showLocationOnMap(location: HistoryLocation?, fromGesture: Boolean, index: Int?)
    }

    interface Presenter : ListContract.Presenter<HistoryLocation> {
        fun onCameraMoved()
        fun onRefreshClicked()
        fun onLocationClicked(location: HistoryLocation, index: Int)
        fun onMarkerClicked(location: HistoryLocation)
        fun onOurLocationsCLicked()
        fun onLocationHistoryExpanded(value: Boolean)
    }
}
