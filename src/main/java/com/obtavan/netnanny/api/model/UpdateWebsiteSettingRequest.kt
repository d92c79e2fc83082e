/*
 * Targets one URL setting by mode id and numeric setting id, and sends its WebsiteSetting nested
 * under the "body" key.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class UpdateWebsiteSettingRequest(
    @SerializedName("mode_id")
    val modeId: String,
    @SerializedName("url_setting_id")
    val urlSettingId: Long,
    @SerializedName("body")
    val body: WebsiteSetting
) : BaseRequest(
    action = "/url_setting/update"
)
