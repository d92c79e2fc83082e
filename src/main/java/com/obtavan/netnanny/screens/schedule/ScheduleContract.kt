/*
 * Declares the weekly schedule screen pair: the view draws modes with per-day time blocks and a
 * current-time marker, and the presenter handles day taps.
 */
package com.obtavan.netnanny.screens.schedule

import com.obtavan.netnanny.core.model.UserMode
import com.obtavan.netnanny.core.model.UserTimeBlock
import com.obtavan.netnanny.screens.base.BaseContract

interface ScheduleContract{
    interface View: BaseContract.View {
        fun showTimeBlocks(modes: List<UserMode>, timeBlocks: List<List<UserTimeBlock>>)
        fun showNow(dayIndex: Int, position: Int)
    }

    interface Presenter: BaseContract.Presenter<View> {
        fun onDayClicked(dayIndex: Int)
    }
}
