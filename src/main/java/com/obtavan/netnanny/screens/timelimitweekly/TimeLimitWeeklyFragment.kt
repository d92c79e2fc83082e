/*
 * Drives a weekly time-limit editor made of a row of day items, a large time label, an "unlimited"
 * switch and a number pad. Every user action (back, switch, digits, backspace, day taps, apply) is
 * forwarded to the presenter. The presenter answers through setUnlimited, showLimits,
 * setDaysSelection and showTime to redraw the screen. The time label's tag caches the last limited
 * time text, so turning "unlimited" off can bring that text back.
 */
package com.obtavan.netnanny.screens.timelimitweekly

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.view.children
import com.obtavan.netnanny.screens.PresenterInjector
import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.screens.toHourAndMinutes
import kotlinx.android.synthetic.main.fragment_time_limit_weekly.view.*
import ru.escapetech.zift.parent.R
import java.util.Locale

class TimeLimitWeeklyFragment : BaseFragment<TimeLimitWeeklyContract.Presenter>(),
                                TimeLimitWeeklyContract.View {

    override val layoutResource: Int = R.layout.fragment_time_limit_weekly
    override val lightStatusBar: Boolean? = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.customActionBar
            .setOnRightClicked { mainPresenter?.onBackPressed() }

        // If the presenter responds by calling setUnlimited with the same value, the listener does
        // not fire again, because a CompoundButton only notifies on an actual state change.
        view.unlimitedSwitch
            .setOnCheckedChangeListener { compoundButton, value ->
                presenter?.onUnlimitedChanged(value)
            }

        //num pad
        view.numPadView.setOnNumClickListener { presenter?.onNumClicked(it) }
        view.numPadView.setOnBackspaceClickListener { presenter?.onBackspaceClicked() }

        view.apply.setOnClickListener { presenter?.onApplyClicked() }
    }

    /**
     * The presenter is injected with a pair built from the fragment arguments: the string under
     * EXTRA_STRING and the int under EXTRA_INT.
     */
    override fun askPresenter() {
        PresenterInjector.getInstance().injectPresenter(
            this,
            requireArguments().run {
                Pair(
                    getString("EXTRA_STRING"),
                    getInt("EXTRA_INT")
                )
            }
        )
    }

    override fun setUnlimited(value: Boolean) {
        requireView().unlimitedSwitch.isChecked = value
        // The number pad's isNotClickable flag follows the switch, so digit input is blocked while
        // the limit is unlimited.
        requireView().numPadView.isNotClickable = value

        if (value)
            requireView().timeTextView.text = getString(R.string.unlimited)
        else
            requireView().timeTextView.apply {
                // If showTime has already run with a limited time, the tag holds that text and it
                // is restored. Otherwise the label falls back to 08 hours 00 minutes, and that
                // call also fills the tag.
                if (tag is String)
                    text = requireView().run { timeTextView.tag as? String }
                else
                    showTime(8, 0, false)
            }
    }

    override fun showLimits(dayNames: List<String>, dayLimits: List<Int>, todayIndex: Int) {
        // Day items are inflated only on the first call, when the row is still empty. Later calls
        // only refresh the time texts. Each item's tag stores its index, which links the child
        // view to its dayLimits entry.
        if (requireView().weekDaysRoot.childCount == 0)
            dayNames.forEachIndexed { index, text ->
                val itemView = LayoutInflater.from(requireContext())
                    .inflate(
                        R.layout.include_day_with_time,
                        requireView().weekDaysRoot,
                        false
                    )
                    .apply {
                        findViewById<TextView>(R.id.textView).text = text
                        tag = index

                        if (index == todayIndex) {
                            // Resolves the theme's colorPrimary, and its data is used directly as
                            // the colour for today's labels.
                            val color = requireContext().run {
                                val rv = TypedValue()
                                theme.resolveAttribute(
                                    com.yalantis.ucrop.R.attr.colorPrimary,
                                    rv,
                                    true
                                )

                                rv.data
                            }
                            findViewById<TextView>(R.id.textView).setTextColor(color)
                            findViewById<TextView>(R.id.textView2).setTextColor(color)
                        }

                        setOnClickListener { presenter?.onDayClicked(index) }
                    }

                requireView().weekDaysRoot.addView(itemView)
            }

        requireView().weekDaysRoot
            .children.forEach {
                val dayNumber = it.tag as Int
                // Values of 1440 or more (a full day) show the short unlimited label. For example,
                // 1440 shows the unltd string, while 90 is formatted by toHourAndMinutes.
                val dayTime = if (dayLimits[dayNumber] >= 1440L) //24h
                    getString(R.string.unltd)
                else
                    dayLimits[dayNumber].toHourAndMinutes(requireContext(), false)

                it.findViewById<TextView>(R.id.textView2).text = dayTime
            }
    }

    override fun setDaysSelection(selection: Array<Boolean>) {
        requireView().weekDaysRoot
            .children.forEachIndexed { index, view ->
                if (selection[index]) {
                    // Neighbouring selected days join their backgrounds. With only the first three
                    // days selected, index 0 docks right, index 1 docks both ways and index 2
                    // docks left. The index < 6 check expects exactly seven children and
                    // selections.
                    val leftDock = index > 0 && selection[index - 1]
                    val rightDock = index < 6 && selection[index + 1]

                    view.setBackgroundResource(
                        when {
                            (leftDock && rightDock) -> R.drawable.specific_day_background_richt_left_dock
                            leftDock -> R.drawable.specific_day_background_left_dock
                            rightDock -> R.drawable.specific_day_background_richt_dock
                            else -> R.drawable.specific_day_background
                        }
                    )
                } else
                    view.background = null
            }
    }

    /**
     * For example, 8 hours and 5 minutes gives "08", the hours suffix, a space, then "05" and the
     * minutes suffix.
     */
    override fun showTime(hours: Int, minutes: Int, isUnlimited: Boolean) {
        requireView().timeTextView.text = if (isUnlimited)
            getString(R.string.unlimited)
        else
            String.format(Locale.getDefault(), "%02d", hours) +
                    getString(R.string.hours_short) +
                    " " +
                    String.format(Locale.getDefault(), "%02d", minutes) +
                    getString(R.string.minutes_short)

        // Only limited times are cached in the tag, so the unlimited text is never restored as a
        // time.
        if (!isUnlimited)
            requireView().timeTextView.tag = requireView().timeTextView.text
    }
}
