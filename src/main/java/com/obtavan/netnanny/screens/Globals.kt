/*
 * Shared UI constants for the screens (typefaces, map zoom, the formatting locale) plus plain
 * functions that forward to extension functions, for callers that cannot use the receiver form.
 */
package com.obtavan.netnanny.screens

import android.content.Context
import android.graphics.Typeface
import android.view.View
import java.util.Locale

val FONT_NORMAL: Typeface = Typeface.DEFAULT
val FONT_BOLD: Typeface = Typeface.DEFAULT_BOLD

const val DEFAULT_MAP_ZOOM = 15f

/**
 * This is a getter with no backing field, so every read calls getLocaleForFormatter again instead
 * of keeping the first result.
 */
val localeForFormatter: Locale get() = getLocaleForFormatter()

// Plain forms of the extensions in Extensions.kt, as the screens call them
fun dp(context: Context, value: Float) = context.dp(value)
fun visible(view: View, value: Boolean) = view.visible(value)
fun crop(value: Float) = value.crop()
fun normalize(value: Float, from: Float, to: Float) = value.normalize(from, to)
fun normalize(value: Float, from: Int, to: Int) = value.normalize(from, to)
fun parseHtml(text: String) = text.parseHtml()
fun formatURLAsClickable(text: String, context: Context, link: String, iconified: Boolean, onClick: (link: String) -> Unit) =
    text.formatURLAsClickable(context, link, iconified, onClick)
