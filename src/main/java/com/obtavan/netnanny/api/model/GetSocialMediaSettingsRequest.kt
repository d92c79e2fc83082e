/*
 * Request body for "/user/social_media_settings/get" that names a single user, written under
 * "user_id".
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class GetSocialMediaSettingsRequest(
        @SerializedName("user_id") val userId : String
) : BaseRequest("/user/social_media_settings/get")
