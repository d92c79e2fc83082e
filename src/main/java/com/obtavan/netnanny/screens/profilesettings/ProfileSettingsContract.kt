/*
 * Declares the two-way contract for the profile settings screen: the view only receives the
 * current state of four protection toggles, while the presenter gets a callback for each row tap
 * and a Boolean callback for each toggle change.
 */
package com.obtavan.netnanny.screens.profilesettings

import com.obtavan.netnanny.screens.base.BaseContract

interface ProfileSettingsContract {

    interface View : BaseContract.View {

        /**
         * Takes all four states in one call, so the view is refreshed as a set rather than switch
         * by switch.
         */
        fun setSettings(isProfanityMaskEnabled: Boolean,
                        isForceSafeSearchEnabled: Boolean,
                        isRemovalProtectionEnabled: Boolean,
                        isBlockAndroidSettingsEnabled: Boolean)
    }

    interface Presenter : BaseContract.Presenter<View> {

        fun onContentFiltersSettingsClicked()

        fun onCustomContentFiltersClicked()

        fun onWebsitesSettingsClicked()

        fun onAppSettingsClicked()

        fun onDailyScreenTimeClicked()

        fun onSocialMediaProtectionClicked()

        fun onDeviceAndDeviceStatusClicked()

        fun onProfanityMaskChanged(isChecked: Boolean)

        fun onForceSafeSearchChanged(isChecked: Boolean)

        fun onBlockDeviceSettingsChanged(isChecked: Boolean)

        fun onAvatarProfileClicked()

        fun onRemovalProtectionChanged(isChecked: Boolean)

        fun onRemoveProfileClicked()
    }
}
