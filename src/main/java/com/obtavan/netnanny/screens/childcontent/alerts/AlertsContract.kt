/*
 * Defines the view and presenter sides of the alert-event list screen. It extends the generic list
 * contract with category maps for labelling rows and a per-URL allow-or-block dialog. It also
 * covers clicks on a row's link, its settings button and the dialog's apply button.
 */
package com.obtavan.netnanny.screens.childcontent.alerts

import com.obtavan.netnanny.core.model.AlertEvent
import com.obtavan.netnanny.core.model.Category
import com.obtavan.netnanny.core.model.ContentAction
import com.obtavan.netnanny.core.model.CustomCategory
import com.obtavan.netnanny.screens.list.ListContract

interface AlertsContract {

    interface View : ListContract.View<AlertEvent> {
        fun setCategories(categories: Map<String, Category>)
        fun setCustomCategories(categories: Map<String, CustomCategory>)
        fun displayUrlSettingsDialog(domain: String, url: String, action: ContentAction, localizedCategories: String?)
    }

    interface Presenter : ListContract.Presenter<AlertEvent> {
        fun onSettingsClicked(url: String, localizedCategories: String?)
        fun onUrlClicked(url: String)
        fun onUrlSettingsApplyClicked(url: String, domain: String, action: ContentAction)
    }

}
