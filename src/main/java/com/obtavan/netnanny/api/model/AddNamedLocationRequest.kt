/*
 * Named-location request for /named_location/add; its fields sit nested in a JSON object keyed
 * body.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class AddNamedLocationRequest(
    @SerializedName("body") val body: Body
) : BaseRequest("/named_location/add") {

    /**
     * Accuracy, action and address are nullable, and Gson by default leaves null fields out of the
     * JSON.
     */
    class Body(
        @SerializedName("group_id") val groupId: String,
        @SerializedName("name") val name: String,
        @SerializedName("latitude") val latitude: Double,
        @SerializedName("longitude") val longitude: Double,
        @SerializedName("accuracy") val accuracy: Float?,
        @SerializedName("action") val action: String?,
        @SerializedName("address") val address: String?
    )
}
