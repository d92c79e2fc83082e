/*
 * Declares both sides of the applications screen. The presenter pushes per-platform package info,
 * application settings, installed applications and the application list to the view. The view
 * reports platform taps, search text and setting changes back.
 */
package com.obtavan.netnanny.screens.applications

import com.obtavan.netnanny.core.model.ApplicationSetting
import com.obtavan.netnanny.core.model.BlockableApplication
import com.obtavan.netnanny.core.model.ContentAction
import com.obtavan.netnanny.core.model.DeviceApplication
import com.obtavan.netnanny.core.model.DevicePlatform
import com.obtavan.netnanny.core.model.PackageInfo
import com.obtavan.netnanny.screens.base.BaseContract

interface ApplicationsContract {
    interface View : BaseContract.View {
        fun setPackageInfo(androidPackageInfo: Map<String, PackageInfo>, iosPackageInfo: Map<String, PackageInfo>)

        fun setApplicationSettings(value: Map<String, ApplicationSetting>)

        fun setInstalledApplications(value: Map<String, DeviceApplication>)

        fun showApplications(value: List<BlockableApplication>, reset: Boolean)

        fun setCurrentPlatform(platform: DevicePlatform)
    }

    interface Presenter : BaseContract.Presenter<View> {
        fun onPlatformClicked(platform: DevicePlatform)

        fun onManageInSocialMediaProtectionClicked()

        fun onSearchChanged(value: String)

        fun onSettingNoUrlClicked()

        fun onSettingUrlClicked(url: String)

        /**
         * applicationSettingId may be null, so an action can be reported for an application
         * without a setting id.
         */
        fun onSettingActionChanged(applicationId: String, applicationSettingId: String?, action: ContentAction)
    }
}
