/*
 * Declares the installed-devices screen's contract: the view shows a live device list and a count
 * against a limit, and the presenter handles remove requests.
 */
package com.obtavan.netnanny.screens.installs

import com.obtavan.netnanny.core.model.UserDevice
import com.obtavan.netnanny.screens.base.BaseContract
import io.realm.OrderedRealmCollection

interface InstallsContract {

    interface View : BaseContract.View {
        fun bindDevices(devices: OrderedRealmCollection<UserDevice>)
        fun showCountAndLimit(count: Int, limit: Int)
    }

    interface Presenter : BaseContract.Presenter<View> {
        fun onRemoveClicked(device: UserDevice)
    }
}
