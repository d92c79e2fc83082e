/*
 * Gson target for the URL settings reply; the "url_settings" key maps to websiteSettings, a
 * nullable list of WebsiteSetting.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class GetWebsiteSettingsResponse(
        @SerializedName("action") override val action: String?,
        @SerializedName("url_settings") val websiteSettings : List<WebsiteSetting>?,
        @SerializedName("error") override val error: String?
) : BaseResponse
