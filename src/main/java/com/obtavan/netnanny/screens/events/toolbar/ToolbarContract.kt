/*
 * Defines how the events toolbar and its presenter talk to each other. The view binds a live
 * collection of child users, shows a count of new access requests, opens a menu whose items depend
 * on subscription and expiry flags, and shows an expired state. The presenter receives each
 * button, menu-item and child tap.
 */
package com.obtavan.netnanny.screens.events.toolbar

import com.obtavan.netnanny.core.model.User
import com.obtavan.netnanny.screens.base.BaseContract
import io.realm.OrderedRealmCollection

interface ToolbarContract {
    interface View : BaseContract.View {
        fun bindChildren(children: OrderedRealmCollection<User>)
        fun setNewAccessRequestsCount(value: Int)
        /**
         * The flags arrive with each call, so the menu reflects the state at the moment it opens.
         */
        fun displayMenu(isSubscriptionAvailable: Boolean, isSubscriptionDisabled: Boolean, isExpired: Boolean)
        fun setExpired(value: Boolean)
    }

    interface Presenter : BaseContract.Presenter<View> {
        fun onAppAdvisorClicked()
        fun onMenuClicked()

        fun onMenuAddChildClicked()
        fun onMenuBuyNetNannyClicked()
        fun onMenuInstallsManagementClicked()
        fun onMenuLocationsManagementClicked()
        fun onMenuManageGeneralSettingsClicked()
        fun onMenuRequestsManagementClicked()
        fun onMenuTroubleshootingClicked()
        fun onMenuHelpClicked()
        fun onMenuAboutClicked()

        fun onChildClicked(user: User)
    }
}
