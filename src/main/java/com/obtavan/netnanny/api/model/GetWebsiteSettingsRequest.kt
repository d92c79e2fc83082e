/*
 * Request body that fetches URL settings from "/url_setting/get_by_mode_id" for a single mode id.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class GetWebsiteSettingsRequest(
        @SerializedName("mode_id") val modeId : String
) : BaseRequest("/url_setting/get_by_mode_id")
