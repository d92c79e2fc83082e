/*
 * Request updating a group's named location; the ids are top level, and the name, coordinates,
 * accuracy and action are nested under body.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class UpdateNamedLocationRequest(
    @SerializedName("named_location_id")
    val namedLocationId: Long,

    @SerializedName("group_id")
    val groupId: String,

    @SerializedName("body")
    val body: Body
) : BaseRequest("/named_location/update") {
    /**
     * accuracy and action are nullable; with Gson's default settings a null value is left out of
     * the JSON entirely.
     */
    class Body(
        @SerializedName("name")
        val name: String,

        @SerializedName("latitude")
        val latitude: Double,

        @SerializedName("longitude")
        val longitude: Double,

        @SerializedName("accuracy")
        val accuracy: Float?,

        @SerializedName("action")
        val action: String?
    )
}
