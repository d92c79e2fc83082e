/*
 * Request naming a user, sent with action path /user/social_media_settings/allow_unsupported.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class AllowUnsupportedSocialMediaRequest(
    @SerializedName("user_id") val userId: String
) : BaseRequest("/user/social_media_settings/allow_unsupported")
