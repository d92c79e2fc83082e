/*
 * Gson model for one screen's content and styling: an image URL, plus text, size, letter spacing,
 * weight and color for a header, a description and a button, and the background colors. Sizes,
 * letter spacing and colors are held as strings, while weights are floats.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

/**
 * Only the two tag fields are nullable. Gson fills fields by reflection, so a missing JSON key can
 * still leave one of the non-null String fields null at runtime.
 */
class Screen(
    @SerializedName("image_url")
    val imageUrl: String,

    @SerializedName("header_text")
    val headerText: String,

    @SerializedName("header_text_size")
    val headerTextSize: String,

    @SerializedName("header_text_letter_spacing")
    val headerTextLetterSpacing: String,

    @SerializedName("header_text_weight")
    val headerTextWeight: Float,

    @SerializedName("header_text_color")
    val headerTextColor: String,

    @SerializedName("header_background_color")
    val headerBackgroundColor: String,

    @SerializedName("description_text")
    val descriptionText: String,

    @SerializedName("description_text_size")
    val descriptionTextSize: String,

    @SerializedName("description_text_letter_spacing")
    val descriptionTextLetterSpacing: String,

    @SerializedName("description_text_weight")
    val descriptionTextWeight: Float,

    @SerializedName("description_text_color")
    val descriptionTextColor: String,

    @SerializedName("background_color")
    val backgroundColor: String,

    @SerializedName("button_text")
    val buttonText: String,

    @SerializedName("button_text_size")
    val buttonTextSize: String,

    @SerializedName("button_text_letter_spacing")
    val buttonTextLetterSpacing: String,

    @SerializedName("button_text_weight")
    val buttonTextWeight: Float,

    @SerializedName("button_text_color")
    val buttonTextColor: String,

    @SerializedName("button_background_color")
    val buttonBackgroundColor: String,

    @SerializedName("screen_viewed_tag")
    val screenViewedTag: String?,

    @SerializedName("button_tag")
    val buttonTag: String?
)
