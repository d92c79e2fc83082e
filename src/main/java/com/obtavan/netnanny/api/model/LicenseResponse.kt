/*
 * Reply that pairs a License with the action and error fields BaseResponse declares.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class LicenseResponse(
    @SerializedName("action")
    override val action: String?,

    @SerializedName("license")
    val license: License,

    @SerializedName("error")
    override val error: String?
) : BaseResponse
