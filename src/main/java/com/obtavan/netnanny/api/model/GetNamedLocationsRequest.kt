/*
 * Request body asking "/named_location/get/by_group_id" for one group's named locations.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class GetNamedLocationsRequest(
        @SerializedName("group_id") val groupId: String
) : BaseRequest("/named_location/get/by_group_id")
