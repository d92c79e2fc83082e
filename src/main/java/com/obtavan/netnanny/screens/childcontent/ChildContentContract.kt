/*
 * Pairs a child content view with its presenter: the presenter takes tab, expand and click events,
 * and the view shows the user, a tab, blur and premium state.
 */
package com.obtavan.netnanny.screens.childcontent

import com.obtavan.netnanny.core.model.User
import com.obtavan.netnanny.screens.base.BaseContract

interface ChildContentContract {
    interface View : BaseContract.View {
        fun showUser(user: User)
        fun showTab(userId: String, tab: Tab)
        fun setBlur(value: Boolean)
        fun collapseTab()
        fun setPremium(value: Boolean)
    }

    interface Presenter : BaseContract.Presenter<View> {
        fun onTabExpanded(value: Boolean)
        fun onTabSelected(value: Tab)
        fun onSeeMoreClicked()
        fun onChildProfileClicked()
    }

    /**
     * Each string is the key the tab layout reports, and the fragment finds the matching Tab by
     * it.
     */
    enum class Tab(val string: String) {
        SEARCHES("search"),
        SCREEN_TIME("screenTime"),
        ALERT("block"),
        YOUTUBE("youtube"),
        LOCATION("location")
    }
}
