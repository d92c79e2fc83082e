/*
 * Lets the presenter push a user and an expired flag to one child's view, and tells the presenter
 * when the avatar is tapped.
 */
package com.obtavan.netnanny.screens.events.childrenlist.childitem

import com.obtavan.netnanny.core.model.User
import com.obtavan.netnanny.screens.base.BaseContract

interface ChildItemContract {
    interface View : BaseContract.View {
        fun showUser(user: User)
        fun setExpired(value: Boolean)
    }

    interface Presenter : BaseContract.Presenter<View> {
        fun onUserAvatarClicked()
    }
}
