/*
 * Passes /named_location/delete to BaseRequest, naming a location by its numeric id within a
 * group.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class DeleteNamedLocationRequest(

    @SerializedName("named_location_id") val namedLocationId: Long,
    @SerializedName("group_id") val groupId: String

) : BaseRequest("/named_location/delete")
