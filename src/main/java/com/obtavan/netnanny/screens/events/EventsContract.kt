/*
 * The view can be collapsed, and the presenter learns of each expand change and whether the user
 * caused it.
 */
package com.obtavan.netnanny.screens.events

import com.obtavan.netnanny.screens.base.BaseContract

interface EventsContract {

    interface View : BaseContract.View {

        fun collapse()
    }

    interface Presenter : BaseContract.Presenter<View> {

        fun onExpanded(value: Boolean, manual: Boolean)
    }
}
