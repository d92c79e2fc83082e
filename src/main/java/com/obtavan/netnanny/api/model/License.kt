/*
 * Gson model of one license and its group, type, seat count and status.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

/**
 * Kotlin declares id non-null, but Gson does not enforce it. The JSON key "status" lands in
 * licenseStatus.
 */
class License(
    @SerializedName("id")
    val id: String,

    @SerializedName("group_id")
    val groupId: String?,

    @SerializedName("license_type")
    val licenseType: String?,

    @SerializedName("seat_count")
    val seatCount: Int?,

    @SerializedName("license_type_id")
    val licenseTypeId: String?,

    @SerializedName("status")
    val licenseStatus: String?,

    @SerializedName("provider_id")
    val providerId: String?
)
