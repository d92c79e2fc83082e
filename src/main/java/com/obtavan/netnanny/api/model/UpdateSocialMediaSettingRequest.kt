/*
 * Request setting the action for one social media app, named by appName, for the given user.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class UpdateSocialMediaSettingRequest(
    @SerializedName("user_id")
    val userId: String,

    @SerializedName("app_name")
    val appName: String,

    @SerializedName("app_action")
    val appAction: String
) : BaseRequest("/user/social_media_settings/set")
