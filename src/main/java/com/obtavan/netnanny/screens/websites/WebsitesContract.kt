/*
 * Defines how the websites screen's view and presenter talk to each other. The view shows separate
 * allowed and blocked WebsiteSetting lists and can open a dialog for a domain. The presenter
 * receives list, add, URL and dialog keep or move actions.
 */
package com.obtavan.netnanny.screens.websites

import com.obtavan.netnanny.core.model.WebsiteSetting
import com.obtavan.netnanny.screens.base.BaseContract

interface WebsitesContract {

    interface View : BaseContract.View {

        fun showAllowed(value: List<WebsiteSetting>)
        fun showBlocked(value: List<WebsiteSetting>)

        /**
         * The view gets the same domain, setting id and allowed values that onMoveClicked later
         * receives back.
         */
        fun displaySameURLDialog(domain: String, settingsId: String, allowed: Boolean)

    }

    interface Presenter : BaseContract.Presenter<View> {

        fun onSettingClicked(setting: WebsiteSetting)
        fun onSettingDeleteClicked(setting: WebsiteSetting)

        fun onCategorySettingsClicked()

        fun onAddToAllowClicked()
        fun onAddToBlockClicked()

        fun onUrlClicked(url: String)

        fun onKeepClicked()
        fun onMoveClicked(domain: String, settingId: String, allowed: Boolean)

    }
}
