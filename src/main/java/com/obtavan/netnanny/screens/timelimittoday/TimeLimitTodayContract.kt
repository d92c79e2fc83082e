/*
 * Defines the two-way contract for the screen showing today's time limit. The presenter receives
 * user actions such as day taps, time changes and mode picks, and pushes values back through the
 * view's display methods.
 */
package com.obtavan.netnanny.screens.timelimittoday

import com.obtavan.netnanny.core.model.ModeKind
import com.obtavan.netnanny.screens.base.BaseContract
import kotlin.Pair

interface TimeLimitTodayContract {
    interface View : BaseContract.View {
        fun showTimeOutMode(value: ModeKind)
        fun displayTimeOutMenu(modes: List<Pair<String, ModeKind>>)
        fun showTodayValues(used: Int, left: Int, isUnlimited: Boolean)
        /**
         * dayNames and dayLimits are read by matching index, and todayIndex marks the entry to
         * highlight.
         */
        fun showLimits(dayNames: List<String>, dayLimits: List<Int>, todayIndex: Int)
        fun suggestValueForSetter(value: Int)
        fun setUnlimited(value: Boolean)
    }

    interface Presenter : BaseContract.Presenter<View>{
        fun onTimeOutClicked()
        fun onDayClicked(index: Int)
        fun onTimeChanged(value: Int)
        fun onExhaustedModeSelected(modeId: String)
        fun onUnlimitedChanged(isChecked: Boolean)
    }
}
