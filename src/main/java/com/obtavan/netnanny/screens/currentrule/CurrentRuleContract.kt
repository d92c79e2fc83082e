/*
 * Declares the view and presenter contract for a current-rule screen. The presenter receives
 * clicks and option choices from the view. It pushes back rule titles, device counts, a rule
 * dialog for a child and which option is selected.
 */
package com.obtavan.netnanny.screens.currentrule

import com.obtavan.netnanny.core.model.User
import com.obtavan.netnanny.screens.base.BaseContract

interface CurrentRuleContract {
    interface View : BaseContract.View {
        fun setRuleTitle(value: String?)
        fun setRuleSubtitle(value: String?)
        fun displayRuleDialog(child: User, mode: Mode)
        fun setDisabledDevices(disabled: Int, allCount: Int)
        fun setSyncOutDevices(syncOutCount: Int, allCount: Int)
        /**
         * Each select call marks one of four options in the view. The presenter's matching
         * on...Selected methods carry the user's own picks the other way.
         */
        fun selectRunSchedule()
        fun selectPauseDevise()
        fun selectDisableInternet()
        fun selectEnableInternet()
        fun setSemitransparent(value: Boolean)
    }

    interface Presenter : BaseContract.Presenter<View> {
        fun onExclamationBlockClicked()

        fun onOkRuleClicked()
        fun onCancelRuleClicked()
        fun onRunScheduleSelected()
        fun onPauseDeviceSelected()
        fun onDisableInternetSelected()
        fun onEnableInternetSelected()

        fun onMoreClicked()
        fun onEditScheduleClicked()
        fun onAdjustScreenTimeClicked()
    }

    enum class Screen {
        OVERVIEW,
        CHILD,
        SETTINGS,
    }

    enum class Mode {
        HIDED,
        DEFAULT,
        AFTER_ADJUST_SCREEN_TIME,
        AFTER_EDIT_SCHEDULE,
    }
}
