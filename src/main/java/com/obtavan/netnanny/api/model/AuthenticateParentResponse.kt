/*
 * Login response with auth id, license type and status, seat and child counts and users; every
 * field but isAuthenticated is nullable, and licenseStatus alone uses a camelCase JSON key.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class AuthenticateParentResponse(
    @SerializedName("action") override val action: String?,
    @SerializedName("users") val users: List<DeprecatedUser>?,
    @SerializedName("auth_id") val authId: String?,
    @SerializedName("license_type") val licenseType: String?,
    @SerializedName("is_authenticated") val isAuthenticated: Boolean,
    @SerializedName("licenseStatus") val licenseStatus: String?,
    @SerializedName("seat_count") val seatCount: Int?,
    @SerializedName("children_count") val childrenCount: Int?,
    @SerializedName("error") override val error: String?
) : BaseResponse
