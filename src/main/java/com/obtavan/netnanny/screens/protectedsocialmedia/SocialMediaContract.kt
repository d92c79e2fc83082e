/*
 * Defines the two halves of the social media protection screen: the view receives lists of app and
 * service settings and enable states for the two block-all buttons, and shows two dialogs, while
 * the presenter receives the user's toggles, per-item action picks and help requests.
 */
package com.obtavan.netnanny.screens.protectedsocialmedia

import com.obtavan.netnanny.core.model.ContentAction
import com.obtavan.netnanny.core.model.SocialMediaSetting
import com.obtavan.netnanny.screens.base.BaseContract

interface SocialMediaContract {
    interface View : BaseContract.View {
        fun showSocialMediaApplications(applications: List<SocialMediaSetting>)
        fun showSocialMediaServices(services: List<SocialMediaSetting>)
        fun setBlockAllEnabled(value: Boolean)
        fun setBlockServicesEnabled(value: Boolean)
        fun displayHowItWorksDialog()
        fun displayHelpDialog()
    }

    interface Presenter : BaseContract.Presenter<View> {
        fun onBlockAllChanged(value: Boolean)
        fun onBlockUnsupportedChanged(value: Boolean)
        fun onSettingActionChanged(socialMediaSetting: SocialMediaSetting, action: ContentAction)
        fun onHelpClicked()
        fun onHowItWorksClicked()
    }
}
