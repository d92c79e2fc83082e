/*
 * Upgrade request whose JSON nests five levels: body, then group id plus license, then license
 * type plus payment, then provider id plus data, then the receipt.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

class UpgradeAccountRequest(
    @SerializedName("body")
    val body: Body
) : BaseRequest(
    action = "/account/upgrade"
) {

    class Body(
        @SerializedName("group_id")
        val groupId: String,
        @SerializedName("license")
        val license: License
    )

    class License(
        @SerializedName("license_type")
        val licenseType: String,
        @SerializedName("payment")
        val payment: Payment
    )

    class Payment(
        @SerializedName("provider_id")
        val providerId: String,
        @SerializedName("data")
        val data: Data
    )

    class Data(
        @SerializedName("receipt")
        val receipt: Receipt
    )

    /**
     * data is a raw JsonElement, so Gson writes whatever JSON tree it is given as a tree rather
     * than quoting it as a string; signature is a plain string.
     */
    class Receipt(
        @SerializedName("data")
        val data: JsonElement,
        @SerializedName("signature")
        val signature: String
    )
}
