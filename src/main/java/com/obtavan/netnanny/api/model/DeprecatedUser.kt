/*
 * Holds one user record that Gson reads from or writes to JSON. Each property is tied to a
 * snake_case key through an annotation on its backing field, and the class has no behavior of its
 * own.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

/**
 * Gson builds this object without calling the constructor. A key missing from the JSON therefore
 * leaves a non-null String as null and an Int or Boolean as 0 or false, despite the Kotlin types.
 */
class DeprecatedUser(
        @field:SerializedName("id")
        val id: String,

        @field:SerializedName("name")
        val name: String,

        @field:SerializedName("email")
        val email: String?,

        @field:SerializedName("sex")
        val sex: String?,

        @field:SerializedName("user_type")
        val userType: String,

        @field:SerializedName("brand_id")
        val brandId: Int,

        @field:SerializedName("avatar_id")
        val avatarId: String?,

        @field:SerializedName("group_id")
        val groupId: String,

        @field:SerializedName("screen_time_limit_in_minutes")
        val screenTimeLimitInMinutes: List<Int>?,

        @field:SerializedName("screen_time_exhausted_mode_id")
        val screenTimeExhaustedModeId: String?,

        @field:SerializedName("screen_time_override_in_minutes")
        val screenTimeOverrideInMinutes: Int?,

        @field:SerializedName("screen_time_override_date")
        val screenTimeOverrideDate: String?,

        @field:SerializedName("age")
        val age: Int,

        @field:SerializedName("force_safe_search")
        val forceSafeSearch: Boolean,

        @field:SerializedName("allow_requests_from_child")
        val allowRequestsFromChild: Boolean,

        @field:SerializedName("zift_removal_protection")
        val ziftRemovalProtection: Boolean,

        @field:SerializedName("mask_profanity")
        val maskProfanity: Boolean?) {
}
