/*
 * Defines the YouTube screen's two tabs. The presenter answers a tab choice by telling the view
 * which tab to show.
 */
package com.obtavan.netnanny.screens.childcontent.youtube

import com.obtavan.netnanny.screens.base.BaseContract

interface YoutubeContract {

    interface View : BaseContract.View {

        fun showTab(userId: String, tab: Tab)

    }

    interface Presenter : BaseContract.Presenter<View> {

        fun onTabSelected(value: Tab)

    }

    enum class Tab {
        SEARCHES,
        SEEN
    }
}
