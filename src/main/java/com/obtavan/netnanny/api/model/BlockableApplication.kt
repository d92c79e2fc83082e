/*
 * Gson model of one application entry; each @SerializedName gives the JSON key that fills its
 * property, and only id, label, packageOrBundleId and platform are declared non-null.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class BlockableApplication(

    @SerializedName("id") val id: Long,
    @SerializedName("label") val label: String,
    @SerializedName("package_or_bundle_id") val packageOrBundleId: String,
    @SerializedName("platform") val platform: String,
    @SerializedName("icon_url") val iconUrl: String?,
    @SerializedName("store_url") val storeUrl: String?,
    @SerializedName("social_media_app") val isSocialMediaApplication: Boolean?,
    @SerializedName("associated_applications") val associatedApplications: List<AssociatedApplication>?

) {

    class AssociatedApplication(

        @SerializedName("package_or_bundle_id") val packageOrBundleId: String,

        @SerializedName("en") val en: En

    )


    /**
     * Wraps the label of an associated application, reached through AssociatedApplication.en.
     */
    class En(

        @SerializedName("label") val label: String

    )

}
