/*
 * Renders today's time allowance as a passive view: widget events go to the presenter, which
 * answers by calling the display methods here, while back navigation goes to the main presenter.
 * The presenter is attached through the injector with a string argument. Weekday rows are inflated
 * on the first showLimits call and afterwards only have their limit texts refreshed.
 */
package com.obtavan.netnanny.screens.timelimittoday

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton

import androidx.appcompat.widget.PopupMenu
import androidx.core.view.children

import com.obtavan.netnanny.core.model.ModeKind
import com.obtavan.netnanny.screens.PresenterInjector
import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.screens.toHourAndMinutes
import com.obtavan.netnanny.screens.widgets.CustomActionBar
import com.obtavan.netnanny.screens.widgets.TimeSetterView

import kotlinx.android.synthetic.main.fragment_time_limit_today.view.*
import kotlinx.android.synthetic.main.include_day_with_time.view.*

import ru.escapetech.zift.parent.R

import kotlin.Pair

class TimeLimitTodayFragment : BaseFragment<TimeLimitTodayContract.Presenter>(),
    TimeLimitTodayContract.View {

    /**
     * requireArguments throws when no arguments were set; the EXTRA_STRING value goes to the
     * injector together with this view.
     */
    override fun askPresenter() {
        PresenterInjector.getInstance().injectPresenter(this, requireArguments().getString("EXTRA_STRING"))
    }

    override val lightStatusBar: Boolean = false
    override val layoutResource: Int = R.layout.fragment_time_limit_today

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.customActionBar.setOnLeftClicked {
            mainPresenter?.onBackPressed()
        }
        view.timeOutModeTextView.setOnClickListener {
            presenter?.onTimeOutClicked()
        }
        // Also fires when setUnlimited changes the switch in code, so the presenter gets
        // onUnlimitedChanged for its own updates too.
        view.unlimitedSwitch.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
            presenter?.onUnlimitedChanged(isChecked)
        }
        view.timeSetterView.onTimeChangedListener = {
            presenter?.onTimeChanged(it)
        }
    }

    override fun showTimeOutMode(value: ModeKind) {
        requireView().timeOutModeTextView.text = getString(value.defaultResId)
    }

    override fun showTodayValues(used: Int, left: Int, isUnlimited: Boolean) {
        requireView().todayUsed.text = used.toHourAndMinutes(requireContext(), false)

        val todayLeftValue = if (isUnlimited) {
            getString(R.string.unlimited)
        } else {
            left.toHourAndMinutes(requireContext(), false)
        }

        requireView().todayLeft.apply {
            text = SpannableString(todayLeftValue).apply {
                if (isUnlimited) {
                    // Shrinks the unlimited label to 75% from its second character to the end,
                    // leaving the first character at full size; the span end is exclusive, hence
                    // indices.last + 1.
                    setSpan(RelativeSizeSpan(0.75f), 1, indices.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }
    }

    override fun showLimits(dayNames: List<String>, dayLimits: List<Int>, todayIndex: Int) {
        val dayRoot = requireView().weekDaysRoot

        // Rows are inflated only while the container is empty, so later calls reuse them and
        // ignore any change in dayNames or todayIndex; only the limit texts below are refreshed.
        if (dayRoot.childCount == 0) {
            dayNames.forEachIndexed { i, name ->
                val field = LayoutInflater
                    .from(requireContext())
                    .inflate(R.layout.include_day_with_time, requireView().weekDaysRoot, false)
                field.textView.text = name
                field.tag = i
                if (i == todayIndex) {
                    // Resolves the theme's colorPrimary and applies it to both texts of today's
                    // row.
                    val typedValue = TypedValue()
                    requireContext().theme.resolveAttribute(com.yalantis.ucrop.R.attr.colorPrimary, typedValue, true)
                    field.textView.setTextColor(typedValue.data)
                    field.textView2.setTextColor(typedValue.data)
                }

                field.setOnClickListener {
                    presenter?.onDayClicked(i)
                }

                requireView().weekDaysRoot.addView(field)
            }
        }

        // Each row's tag is its build index, so dayLimits needs an entry for every row or the
        // lookup throws; a value of 90, for example, is formatted by toHourAndMinutes rather than
        // shown as unlimited.
        requireView().weekDaysRoot.children.forEach { v ->
            val index = v.tag as Int
            // 1440 minutes is a whole day, shown as unlimited
            val text = if (dayLimits[index] >= 1440) {
                getString(R.string.unltd)
            } else {
                dayLimits[index].toHourAndMinutes(requireContext(), false)
            }
            v.textView2.text = text
        }
    }

    override fun suggestValueForSetter(value: Int) {
        val timeSetter = requireView().timeSetterView
        timeSetter?.suggestNewTimeValue(value)
    }

    override fun displayTimeOutMenu(modes: List<Pair<String, ModeKind>>) {
        val popup = PopupMenu(requireContext(), requireView().timeOutModeTextView)
        // Menu item ids are the positions in modes, which lets the click handler map an item
        // straight back to its pair.
        modes.forEachIndexed { i, mode ->
            popup.menu.add(0, i, 0, getString(mode.second.defaultResId))
        }
        popup.setOnMenuItemClickListener {
            // Ids outside modes are ignored; a valid pick passes the pair's string id, not its
            // ModeKind, to the presenter, and returning true marks the click as handled.
            if (modes.size > it.itemId && it.itemId >= 0) {
                presenter?.onExhaustedModeSelected(modes[it.itemId].first)
            }
            true
        }
        popup.show()
    }

    /**
     * Keeps the switch and the time setter in the same unlimited state.
     */
    override fun setUnlimited(value: Boolean) {
       requireView().unlimitedSwitch.isChecked = value
        requireView().timeSetterView.isUnlimited = value
    }
}
