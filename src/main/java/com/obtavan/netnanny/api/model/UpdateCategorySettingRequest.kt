/*
 * Request setting a category's action and logging flag within a mode, nested under a JSON body
 * key.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class UpdateCategorySettingRequest(
    @SerializedName("body")
    val body: Body
) : BaseRequest("/category_setting/set") {
    /**
     * log is a plain Boolean, so false is always sent.
     */
    class Body(
        @SerializedName("mode_id")
        val modeId: String,

        @SerializedName("category_id")
        val categoryId: Long,

        @SerializedName("action")
        val action: String,

        @SerializedName("log")
        val log: Boolean
    )
}
