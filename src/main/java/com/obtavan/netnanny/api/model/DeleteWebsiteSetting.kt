/*
 * Passes /url_setting/delete to BaseRequest; settingId is serialized as url_setting_id next to
 * mode_id.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class DeleteWebsiteSetting(

    @SerializedName("mode_id") val modeId: String,
    @SerializedName("url_setting_id") val settingId: Long

) : BaseRequest("/url_setting/delete")
