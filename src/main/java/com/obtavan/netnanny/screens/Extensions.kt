/*
 * Top-level extension helpers for screens. They convert drawables to bitmaps, rewrite spans,
 * format minute counts as hours and minutes, and build clickable link text with a trailing browser
 * icon. They also switch text to an error colour, fade, show and search views, set status bar
 * flags, and clamp or interpolate floats. Most helpers stand alone, but hasError relies on
 * resolveAttributeFromTheme and keeps state in the view tag R.id.customTag, and runAfterFading
 * relies on afterEnd.
 */
package com.obtavan.netnanny.screens

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.Window
import android.widget.TextView
import androidx.annotation.FontRes
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.obtavan.netnanny.hasSDK
import ru.escapetech.zift.parent.R
import ru.escapetech.zift.parent.global.Application
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Returns a BitmapDrawable's own bitmap as is; any other drawable is rendered into a new ARGB_8888
 * bitmap, which is 1x1 when either intrinsic size is zero or negative.
 */
fun Drawable.toBitmap(): Bitmap {
    if (this is BitmapDrawable && bitmap != null) {
        return bitmap
    }

    val bitmap = if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }
    else {
        Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888)
    }

    val canvas = Canvas(bitmap)
    // Bounds must match the canvas so draw fills the whole bitmap; this also changes the
    // drawable's own bounds.
    setBounds(0, 0, canvas.width, canvas.height)
    draw(canvas)
    return bitmap
}

/**
 * Calls replace for every span of any type, with its index in the getSpans array; a null result
 * keeps the original, otherwise the new span takes the same start, end and flags.
 */
fun CharSequence.replaceSpans(replace: (index: Int, span: Any) -> Any?): Spannable {
    val builder = SpannableStringBuilder(this)
    builder.getSpans(0, builder.length, Any::class.java)?.forEachIndexed { index, span ->
        val replacementSpan = replace(index, span) ?: return@forEachIndexed
        val start = builder.getSpanStart(span)
        val end = builder.getSpanEnd(span)
        val flags = builder.getSpanFlags(span)
        builder.removeSpan(span)
        builder.setSpan(replacementSpan, start, end, flags)
    }
    return builder
}

/**
 * Converts dp to pixels, e.g. 8f on a density 2.0 screen gives 16f.
 */
fun Context.dp(value: Float): Float {
    return value * resources.displayMetrics.density
}

fun Context.inflater(): LayoutInflater {
    return getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
}

/**
 * Returns the raw data field of the resolved attribute, so only a T that an Int can be cast to
 * gives a non-null result.
 */
inline fun <reified T> Context.resolveAttributeFromTheme(resId: Int): T? {
    val value = TypedValue()
    theme.resolveAttribute(resId, value, true)

    return value.data as? T
}

/**
 * Returns the resource id the theme gives for attr, or 0 if none; the finally block recycles the
 * TypedArray even if the read throws.
 */
fun Context.resourceFromAttr(attr: Int): Int {
    val typedArray = obtainStyledAttributes(intArrayOf(attr))
    try {
        return typedArray.getResourceId(0, 0)
    }
    finally {
        typedArray.recycle()
    }
}

/**
 * Treats the receiver as minutes; negatives count as 0 and 1440 or more is pinned to 23 hours 59
 * minutes. Minutes are always two digits, e.g. 75 gives 01 and 15 in long form, 1 and 15 in short
 * form.
 */
fun Int.toHourAndMinutes(
    context: Context,
    isLongFormat: Boolean
): String {
    var hoursAndMinutes = ""

    if (this >= 24 * 60) {
        hoursAndMinutes = "${23}${context.getString(R.string.hours_short)} ${59}${context.getString(R.string.minutes_short)}"
    }
    else {
        val hours = min(
            max(this, 0) / 60,
            23
        )

        val minutes = max(this, 0) % 60

        val longHours = "${String.format(Locale.US, "%02d", hours)}${context.getString(R.string.hours_short)} "
        // Short form omits the hours part entirely under one hour, so 5 gives only 05 with the
        // minutes suffix.
        val shortHours = if (hours > 0) "$hours${context.getString(R.string.hours_short)} " else ""
        val formattedMinutes = "${String.format(Locale.US, "%02d", minutes)}${context.getString(R.string.minutes_short)}"
        hoursAndMinutes = when (isLongFormat) {
            true -> longHours
            else -> shortHours
        } + formattedMinutes
    }

    return hoursAndMinutes
}

/**
 * Makes the whole string one click target, then appends two no-break spaces, the second carrying
 * the browser icon, so the icon stays on the text's line.
 */
fun String.createUrlSpannable(
    context: Context,
    onClick: () -> Unit
): CharSequence {
    val result = SpannableStringBuilder()
    result.append(this, CustomClickSpan(onClick), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    val image = ContextCompat.getDrawable(context, R.drawable.ic_go_to_browser)!!
    // ImageSpan draws with the drawable's bounds, so they are set to its intrinsic size first.
    image.setBounds(0, 0, image.intrinsicWidth, image.intrinsicHeight)
    result.append(160.toChar())
    result.append(160.toChar().toString(), ImageSpan(image, ImageSpan.ALIGN_BASELINE), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    return result
}

fun String.formatURLAsClickable(context: Context, link: String, iconified: Boolean, onClick: (link: String) -> Unit): SpannableString {
    return if (this.contains(link)) {
        var absoluteLink = link
        // The prefix test is only http, so https links are left unchanged.
        if (!absoluteLink.startsWith("http"))
            absoluteLink = "http://$absoluteLink"
        val uri = Uri.parse(absoluteLink)
        var domain = uri.authority ?: absoluteLink
        if (domain.startsWith("www")) {
            domain = domain.substring(4)
        }

        val withDomainOnly: String = this.replace(link, domain)

        val result = SpannableStringBuilder()
        result.append(withDomainOnly)
        // indexOf takes the first occurrence, so identical text earlier in the string receives the
        // span instead.
        val domainStart = withDomainOnly.indexOf(domain)
        val domainEnd = domainStart + domain.length
        result.setSpan(CustomClickSpan { onClick(absoluteLink) }, domainStart, domainEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (iconified) {
            val image = ContextCompat.getDrawable(context, R.drawable.ic_go_to_browser)!!
            image.setBounds(0, 0, image.intrinsicWidth, image.intrinsicHeight)
            result.append(160.toChar())
            result.append(160.toChar().toString(), ImageSpan(image, ImageSpan.ALIGN_BASELINE), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        SpannableString(result)
    }
    else {
        SpannableString(this)
    }
}

fun String.getTopDomain(): String {
    var link = this
    if (!link.startsWith("http"))
        link = "http://$link"
    val uri = Uri.parse(link)
    var domain = uri.authority ?: link
    if (domain.startsWith("www")) {
        domain = domain.substring(4)
    }
    return domain
}

fun String.parseHtml(): CharSequence {
    // Flag 0 is legacy mode on N and later; older versions use the one-argument overload.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(this,0)
    }
    else {
        Html.fromHtml(this)
    }
}

fun TextView.font(@FontRes id: Int) {
    // A null font leaves the current typeface in place.
    val typeface = ResourcesCompat.getFont(context, id)
    if (typeface != null) {
        this.typeface = typeface
    }
}

/**
 * The first call with false stores the current text colour in the tag. A true call sets the
 * theme's colorError, or 0 if unresolved, only when a colour is already stored, so hasError(false)
 * must come first.
 */
fun TextView.hasError(hasError: Boolean) {
    if (getTag(R.id.customTag) == null && !hasError) {
        setTag(R.id.customTag, currentTextColor)
    }

    when {
        hasError -> {
            val tag = getTag(R.id.customTag)
            if (tag is Int) {
                setTextColor(context.resolveAttributeFromTheme<Int>(androidx.appcompat.R.attr.colorError) ?: 0)
            }
        }

        else -> {
            val tag = getTag(R.id.customTag)
            if (tag is Int) {
                setTextColor(tag)
            }
        }
    }
}

fun View.dp(value: Float): Float {
    return value * context.resources.displayMetrics.density
}

/**
 * Fades to toAlpha over 150 ms. With no action, the listener is left untouched, so one set earlier
 * on this view's animator can still fire.
 */
fun View.runAfterFading(toAlpha: Float, afterEndAction: (() -> Unit)? = null): ViewPropertyAnimator {
    val animator = animate().alpha(toAlpha)
    animator.duration = 150
    if (afterEndAction != null) {
        animator.afterEnd { afterEndAction() }
    }
    animator.start()
    return animator
}

/**
 * Makes the view visible before fading; alpha must already be below 1 for any fade to show.
 */
fun View.fadeIn(delay: Long = 0, duration: Long = 150) {
    visibility = View.VISIBLE
    animate().alpha(1f).setStartDelay(delay).setDuration(duration).start()
}

/**
 * Climbs while the parent is a View and returns the top one, or null if this has no View parent.
 */
fun View.getAbsoluteParent(): View? {
    var absoluteParent: View? = null
    var currentView = this
    var currentParent = currentView.parent as? View

    while (currentParent != null) {
        absoluteParent = currentParent
        currentView = currentParent
        currentParent = currentView.parent as? View
    }

    return absoluteParent
}

/**
 * Alpha is reset too, so a view faded to 0 becomes opaque again when shown.
 */
fun View.visible(value: Boolean) {
    if (value) {
        alpha = 1f
        visibility = View.VISIBLE
    }
    else {
        alpha = 0f
        visibility = View.GONE
    }
}

/**
 * Checks direct children only.
 */
fun ViewGroup.filterChildren(predicate: (view: View) -> Boolean): List<View> {
    return (0 until childCount).map { getChildAt(it) }.filter(predicate)
}

/**
 * Depth-first, testing each child before its descendants; the receiver itself is never tested.
 */
fun ViewGroup.findChild(predicate: (view: View) -> Boolean): View? {
    val childList = (0 until childCount).map { getChildAt(it) }

    for (child in childList) {
        if (predicate(child)) {
            return child
        }
        else if (child is ViewGroup) {
            val childChild = child.findChild(predicate)
            if (childChild != null) {
                return childChild
            }
        }
    }

    return null
}

fun ViewPropertyAnimator.afterEnd(action: () -> Unit): ViewPropertyAnimator {
    // setListener replaces any listener already set on this animator.
    setListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            action()
        }
    })
    return this
}

fun Window.setOverlayStatusBar() {
    // The flags are OR-ed to keep existing ones; the layout then extends under the now transparent
    // status bar.
    decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    statusBarColor = Color.TRANSPARENT
}

fun Window.setLightStatusBar(value: Boolean) {
    // The light status bar flag exists only from API 23.
    if (hasSDK(23)) {
        decorView.systemUiVisibility = when (value) {
            true -> decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            else -> decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }
}

/**
 * Returns the current locale if the app has its own translation for it,
 * otherwise falls back to US.
 */
fun getLocaleForFormatter(): Locale {
    // Compares the about string under the current configuration with the same string from a copy
    // set to US; a difference means a translation exists. Copying the Configuration leaves the
    // app's own resources unchanged.
    val context = Application.self.applicationContext
    val configuration = Configuration(context.resources.configuration)
    val currentLocale = if (hasSDK(24)) {
        configuration.locales[0]
    }
    else {
        configuration.locale
    }
    val usLocale = Locale.US
    configuration.setLocale(usLocale)
    val localized = context.getString(R.string.about)
    val usBase = context.createConfigurationContext(configuration)
    val usString = usBase.getString(R.string.about)
    return if (localized != usString) currentLocale else usLocale
}

/**
 * Clamps to the range 0 to 1.
 */
fun Float.crop(): Float {
    return when {
        this > 1f -> 1f
        this < 0f -> 0f
        else -> this
    }
}

/**
 * Linear interpolation with the receiver as fraction: 0.25 between 10 and 20 gives 12.5. The
 * result is not clamped.
 */
fun Float.normalize(from: Float, to: Float): Float {
    return from + (to - from) * this
}

/**
 * The result is truncated toward zero: 0.25 between 0 and 10 gives 2.
 */
fun Float.normalize(from: Int, to: Int): Int {
    return (from + (to - from) * this).toInt()
}
