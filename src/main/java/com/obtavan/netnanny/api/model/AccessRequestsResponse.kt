/*
 * Response wrapping access requests; the JSON key request_access maps to accessRequests, which is
 * null when absent.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class AccessRequestsResponse(
    @SerializedName("action") override val action: String?,
    @SerializedName("error") override val error: String?,
    @SerializedName("request_access") val accessRequests: List<AccessRequest>?
) : BaseResponse
