/*
 * Request for /url_setting/add sending a WebsiteSetting as its body.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class AddWebsiteSettingRequest(
    @SerializedName("body") val body: WebsiteSetting
) : BaseRequest("/url_setting/add")
