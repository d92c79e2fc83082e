/*
 * Describes one application on one device, mapped from snake_case JSON keys by Gson, with data
 * only.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

/**
 * Icon, description and store link are nullable; installed stays a String and is not parsed into
 * another type.
 */
class DeviceApplication(
        @field:SerializedName("id")
        val id: Long,

        @field:SerializedName("application_id")
        val applicationId: Long,

        @field:SerializedName("device_id")
        val deviceId: String,

        @field:SerializedName("installed")
        val installed: String,

        @field:SerializedName("installed_version")
        val installedVersion: String,

        @field:SerializedName("label")
        val label: String,

        @field:SerializedName("package_or_bundle_id")
        val packageOrBundleId: String,

        @field:SerializedName("platform")
        val platform: String,

        @field:SerializedName("icon_url")
        val iconUrl: String?,

        @field:SerializedName("description")
        val description: String?,

        @field:SerializedName("store_url")
        val storeUrl: String?) {
}
