/*
 * Request setting one application's action within a mode; its fields sit under a JSON body key.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class UpdateApplicationSettingRequest(
    @SerializedName("body")
    val body: Body
) : BaseRequest("/app_setting/set") {
    /**
     * categoryId is written to JSON as application_id.
     */
    class Body(
        @SerializedName("mode_id")
        val modeId: String,

        @SerializedName("application_id")
        val categoryId: Long,

        @SerializedName("action")
        val action: String
    )
}
