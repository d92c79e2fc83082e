/*
 * Data class that splits a user's social media settings reply into two nullable lists of
 * SocialMediaSetting, read from the unsupported and protected keys respectively.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

data class GetSocialMediaSettingsResponse(
        @SerializedName("action") override val action: String?,
        @SerializedName("unsupported_social_media_settings") val unsupportedSocialMediaSettings: List<SocialMediaSetting>?,
        @SerializedName("protected_social_media_settings") val protectedSocialMediaSettings: List<SocialMediaSetting>?,
        @SerializedName("error") override val error: String?
) : BaseResponse
