package com.obtavan.netnanny.screens.devicesandstatus

import com.obtavan.netnanny.core.model.UserDevice
import com.obtavan.netnanny.screens.list.ListContract

interface DevicesAndStatusContract {

    interface View : ListContract.View<UserDevice> {
        /**
         * show device as a primary device in the UI or hide clickable UI element
         * if userDevice is null
         */
        fun showPrimaryDevice(userDevice: UserDevice?)

        /**
         * show a list of children devices for user to be able to choose primary
         */
        fun displayDevicesMenu(devices: List<UserDevice>)
    }

    /**
     * Menu item ids are list indexes, so onPrimaryDeviceChanged always receives an element of the
     * list most recently passed to displayDevicesMenu.
     */
    interface Presenter : ListContract.Presenter<UserDevice> {
        /**
         * called when the user picks a device from the primary device menu
         */
        fun onPrimaryDeviceChanged(device: UserDevice)

        fun onRefreshButtonClicked()

        /**
         * Expected to answer with displayDevicesMenu; selectPrimaryDeviceRoot is clickable only
         * while a primary device is shown.
         */
        fun onSelectPrimaryDeviceClicked()

        fun onManageInstallsClicked()
    }
}
