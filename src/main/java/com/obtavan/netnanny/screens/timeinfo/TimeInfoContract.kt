/*
 * Defines the view and presenter roles for the time-info screen. Screen tells which of two places
 * the screen sits in, for event reporting.
 */
package com.obtavan.netnanny.screens.timeinfo

import com.obtavan.netnanny.core.model.UserTodayTime
import com.obtavan.netnanny.screens.base.BaseContract

interface TimeInfoContract {

    enum class Screen {
        OVERVIEW, CHILD
    }

    interface View : BaseContract.View {

        fun showTodayValue(todayTime: UserTodayTime)
    }

    interface Presenter : BaseContract.Presenter<View> {

        fun onEditScreenTimeClicked()
    }
}
