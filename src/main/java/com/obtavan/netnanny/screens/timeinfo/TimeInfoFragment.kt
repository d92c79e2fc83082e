/*
 * Shows how much screen time a child has used today and how much is left, each as hours and
 * minutes with smaller bold unit labels. The layout is inflated under a theme whose resource id
 * comes from the arguments, and that same theme supplies the warning color. The presenter pushes
 * each UserTodayTime into showTodayValue. That call rewrites both values and switches the
 * remaining-time line between its captured default colors and the warning color with an icon.
 * Tapping the screen-time block forwards to the presenter.
 */
package com.obtavan.netnanny.screens.timeinfo

import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.obtavan.netnanny.core.model.UserTodayTime
import com.obtavan.netnanny.core.model.isUnlimited
import com.obtavan.netnanny.core.model.left
import com.obtavan.netnanny.screens.PresenterInjector
import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.screens.widgets.TitledRoundFrameLayout
import java.util.Locale
import kotlin.math.max
import ru.escapetech.zift.parent.R

class TimeInfoFragment : BaseFragment<TimeInfoContract.Presenter>(), TimeInfoContract.View {

    override val layoutResource = R.layout.fragment_time_info

    /**
     * Captured from the layout in onViewCreated, so showTodayValue can restore them once time left
     * is positive again.
     */
    private var screenTimeLeftDefaultColor = 0
    private var screenTimeLeftLabelDefaultColor = 0

    private var excColor = 0
    /**
     * Taken lazily from the label on the first showTodayValue call, before any call can clear it,
     * and reused as the warning icon.
     */
    private var exclamationDrawable: Drawable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflating through a cloned inflater applies the argument's theme id to every view in the
        // layout.
        val themeContextWrapper = ContextThemeWrapper(requireContext(), requireArguments().getInt("EXTRA_INT"))
        val contextInflater = inflater.cloneInContext(themeContextWrapper)
        return contextInflater.inflate(layoutResource, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TitledRoundFrameLayout>(R.id.screenTimeLayoutRoot).setOnClickListener {
            presenter?.onEditScreenTimeClicked()
        }
        screenTimeLeftDefaultColor = requireView().findViewById<TextView>(R.id.screenTimeLeft).textColors.defaultColor
        screenTimeLeftLabelDefaultColor = requireView().findViewById<TextView>(R.id.screenTimeLeftLabel).textColors.defaultColor

        // This is the same theme as in onCreateView, so the warning color matches the inflated
        // layout.
        val themeContextWrapper = ContextThemeWrapper(requireContext(), requireArguments().getInt("EXTRA_INT"))
        val typedValueColorRedLabels = TypedValue()
        themeContextWrapper.theme.resolveAttribute(R.attr.colorRedLabels, typedValueColorRedLabels, true)
        excColor = typedValueColorRedLabels.data ?: ContextCompat.getColor(requireContext(), R.color.lilac)
    }

    override fun askPresenter() {
        // The first string becomes the presenter's child id, and the second must name a
        // TimeInfoContract.Screen constant.
        PresenterInjector.getInstance().injectPresenter(this, Pair(requireArguments().getString("EXTRA_STRING"), requireArguments().getString("EXTRA_STRING_2")))
    }

    override fun showTodayValue(todayTime: UserTodayTime) {
        if (exclamationDrawable == null) {
            // Checks left, top, right and bottom in turn. This capture must run before the else
            // branch below, which removes the drawables from the label.
            exclamationDrawable = requireView().findViewById<TextView>(R.id.screenTimeLeftLabel).compoundDrawables.firstOrNull { it != null }
        }

        requireView().findViewById<TextView>(R.id.screenTimeUsed).text = formatScreenTimeSpannable(todayTime.used, false)
        requireView().findViewById<TextView>(R.id.screenTimeLeft).text = formatScreenTimeSpannable(todayTime.left(), todayTime.isUnlimited)

        // When time left is zero or negative, the value and the label take the warning color and
        // the icon appears. Otherwise the captured defaults return and the icon is removed, so
        // every call fully resets this state.
        if (todayTime.left() <= 0) {
            requireView().findViewById<TextView>(R.id.screenTimeLeft).setTextColor(excColor)
            requireView().findViewById<TextView>(R.id.screenTimeLeftLabel).setTextColor(excColor)
            requireView().findViewById<TextView>(R.id.screenTimeLeftLabel).setCompoundDrawables(null, null, exclamationDrawable, null)
        } else {
            requireView().findViewById<TextView>(R.id.screenTimeLeft).setTextColor(screenTimeLeftDefaultColor)
            requireView().findViewById<TextView>(R.id.screenTimeLeftLabel).setTextColor(screenTimeLeftLabelDefaultColor)
            requireView().findViewById<TextView>(R.id.screenTimeLeftLabel).setCompoundDrawables(null, null, null, null)
        }
    }

    private fun formatScreenTimeSpannable(value: Int?, isUnlimited: Boolean): CharSequence {
        val builder = SpannableStringBuilder()
        if (isUnlimited) {
            // zero-width space at index 0; the spans cover only the label after it
            builder.append("\u200B")
            builder.append(getString(R.string.unlimited))
            builder.setSpan(RelativeSizeSpan(0.65f), 1, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setSpan(StyleSpan(Typeface.BOLD), 1, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else {
            // For example, 135 minutes gives "02" and "15", each followed by its short unit
            // string.
            val (hours, minutes) = toHourAndMinutes(value)
            builder.append(hours)
            builder.append(' ')
            // The range ends at the current length and starts before the hour unit and the
            // trailing space. Only that unit and the space are shrunk to half size and bolded; the
            // digits keep full size.
            builder.setSpan(RelativeSizeSpan(0.5f), builder.length - getString(R.string.hours_short).length - 1, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setSpan(StyleSpan(Typeface.BOLD), builder.length - getString(R.string.hours_short).length - 1, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.append(minutes)
            // The minutes unit is handled the same way. It now ends the text, so the range has no
            // extra space to cover.
            builder.setSpan(RelativeSizeSpan(0.5f), builder.length - getString(R.string.minutes_short).length, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setSpan(StyleSpan(Typeface.BOLD), builder.length - getString(R.string.minutes_short).length, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        return builder
    }

    private fun toHourAndMinutes(minutes: Int?): Pair<String, String> {
        // A null value shows dashes for both parts, and a full day (1440 minutes) or more shows 23
        // and 59.
        return if (minutes == null) {
            Pair("--", "--")
        } else if (minutes >= 24 * 60) {
            Pair("23", "59")
        } else {
            // Negative values count as zero, so a 30-minute deficit shows 00 hours and 00 minutes.
            val hours = (max(minutes, 0) / 60).coerceAtMost(23)
            val _minutes = max(minutes, 0) % 60
            Pair("%02d".format(Locale.US, hours) + getString(R.string.hours_short),
                    "%02d".format(Locale.US, _minutes) + getString(R.string.minutes_short))
        }
    }
}
