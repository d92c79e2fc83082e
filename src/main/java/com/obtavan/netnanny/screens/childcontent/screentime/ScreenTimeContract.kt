/*
 * Declares the screen-time view and presenter contract: tab clicks go to the presenter, and the
 * view renders week or month graph data.
 */
package com.obtavan.netnanny.screens.childcontent.screentime

import com.obtavan.netnanny.screens.base.BaseContract

interface ScreenTimeContract {

    interface View : BaseContract.View {
        fun showTab(tab: Tab, isWeekly: Boolean, weekStart: Int, data: List<Array<Pair<Int, String>>>)
    }

    interface Presenter : BaseContract.Presenter<View> {
        fun onTabClick(tab: Tab)
    }

    enum class Tab { WEEK, MONTH }

}
