/*
 * Defines how the weekly limit screen talks to its presenter: the presenter receives day toggles,
 * digits, backspace, apply and the unlimited switch; the view shows time, day selection and
 * limits.
 */
package com.obtavan.netnanny.screens.timelimitweekly

import com.obtavan.netnanny.screens.base.BaseContract

interface TimeLimitWeeklyContract {
    interface View : BaseContract.View {
        fun setDaysSelection(selection: Array<Boolean>)
        fun showTime(hours: Int, minutes: Int, isUnlimited: Boolean)
        fun showLimits(dayNames: List<String>, dayLimits: List<Int>, todayIndex: Int)
        fun setUnlimited(value: Boolean)
    }

    interface Presenter : BaseContract.Presenter<View> {
        fun onDayClicked(index: Int)
        fun onNumClicked(value: Int)
        fun onBackspaceClicked()
        fun onApplyClicked()
        fun onUnlimitedChanged(isChecked: Boolean)
    }
}
