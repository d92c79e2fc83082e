/*
 * Defines what the location screen's view and presenter exchange: the presenter pushes per-user
 * data and the auto-positioning flag, and the view reports camera gestures and refresh taps.
 */
package com.obtavan.netnanny.screens.events.location

import com.obtavan.netnanny.core.model.HistoryLocation
import com.obtavan.netnanny.core.model.UserBaseInfo
import com.obtavan.netnanny.core.model.UserStatus
import com.obtavan.netnanny.screens.base.BaseContract

interface LocationContract {

    interface View : BaseContract.View {

        fun setData(data: Map<String, Triple<UserBaseInfo?, HistoryLocation?, UserStatus?>>)

        fun setAutoPosition(value: Boolean)
    }

    interface Presenter : BaseContract.Presenter<View> {

        fun onCameraMoved()

        fun onRefreshClicked()
    }
}
