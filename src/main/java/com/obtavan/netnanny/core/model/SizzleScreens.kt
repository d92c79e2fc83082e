/*
 * Immutable data holding an ordered list of screens, where each screen pairs an image URL with
 * styled text and integer background values.
 */
package com.obtavan.netnanny.core.model

data class SizzleScreens(
    val screens: List<Screen>
) {
    data class Screen(
        val imageUrl: String,
        val header: Text,
        val headerBackground: Int,
        val description: Text,
        val button: Text,
        val buttonBackground: Int,
        val background: Int,
        val screenViewedTag: String?,
        val buttonTag: String?
    )

    /**
     * Styling bundle reused for each screen's header, description and button.
     */
    data class Text(
        val text: String,
        val size: Float,
        val letterSpacing: Float,
        val bold: Boolean,
        val color: Int
    )
}
