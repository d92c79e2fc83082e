/*
 * Request naming a user, sent with action path /user/social_media_settings/block_all.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class BlockAllSocialMediaRequest(
    @SerializedName("user_id") val userId: String
) : BaseRequest("/user/social_media_settings/block_all")
