/*
 * Drives the screen that sets one child's screen-time limit for today. onStart loads the child's
 * User and subscribes to Realm changes of that child's UserTimeSettings and UserTodayTime, pushing
 * weekly limits, the time-out mode and today's used, left and limit values to the view. The
 * timeChangeInProcess flag is raised when onTimeChanged sends a value to
 * ChildTimeController.timeSubject and cleared when a TodayLimitChangedServiceEvent arrives; while
 * it is set, unlimited-toggle callbacks are ignored and no setter value is suggested. user and
 * timeSettings are lateinit, so methods reading them need onStart and the first settings emission
 * to have happened.
 */
package com.obtavan.netnanny.screens.timelimittoday

import com.obtavan.netnanny.core.GlobalStates
import com.obtavan.netnanny.core.dayInWeekIndex
import com.obtavan.netnanny.core.dayNames
import com.obtavan.netnanny.core.controllers.ChildTimeController
import com.obtavan.netnanny.core.controllers.DataCollectionController
import com.obtavan.netnanny.core.model.isUnlimited
import com.obtavan.netnanny.core.model.left
import com.obtavan.netnanny.core.model.toModeKind
import com.obtavan.netnanny.core.model.weeklyLimitForToday
import com.obtavan.netnanny.core.model.User
import com.obtavan.netnanny.core.model.UserMode
import com.obtavan.netnanny.core.model.UserTimeSettings
import com.obtavan.netnanny.core.model.UserTodayTime
import com.obtavan.netnanny.events.Event
import com.obtavan.netnanny.events.RuleSheetAfterAdjustScreenTimeShow
import com.obtavan.netnanny.events.TodayLimitChangedServiceEvent
import com.obtavan.netnanny.screens.base.BasePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.realm.Realm

class TimeLimitTodayPresenter(override val view: TimeLimitTodayContract.View, private val childId: String) : BasePresenter<TimeLimitTodayContract.View>(), TimeLimitTodayContract.Presenter {
    override fun onBackPressed(): Boolean {
        // Posts the rule-sheet event for this child before the default back handling runs.
        GlobalStates.addEvent(RuleSheetAfterAdjustScreenTimeShow(childId))
        return super.onBackPressed()
    }

    override fun onDayClicked(index: Int) {
        // If mainPresenter is null, navigation is skipped but the analytics event is still sent.
        mainPresenter?.doEditScreenTimeLimitWeeklyClicked(childId, index)
        DataCollectionController.sendEvent(DataCollectionController.Event.SCREEN_EDIT_TIME_WEEKLY)
    }

    override fun onTimeOutClicked() {
        // Offers only applicable modes, as (id, kind) pairs; if the user or its modes are missing,
        // no menu is shown.
        Realm.getDefaultInstance().where(User::class.java).equalTo("id", childId).findFirst()?.modes
                ?.map { mode -> mode.id to mode.toModeKind() }
                ?.filter { it.second.isApplicable }
                ?.let { view.displayTimeOutMenu(it) }
    }

    override fun onExhaustedModeSelected(modeId: String) {
        ChildTimeController.updateExhaustedModeId(childId, modeId)
        // An unknown modeId is reported with an empty title.
        val modeTitle = user.modes?.firstOrNull { it.id == modeId }?.name ?: ""
        DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_EDIT_TIME_PAUSE_TYPE,
                DataCollectionController.Property("pauseType", modeTitle))
    }

    override fun onUnlimitedChanged(isChecked: Boolean) {
        // updateTimes raises this flag around its own setUnlimited call, so any toggle callback
        // that call causes is skipped here.
        if (!timeChangeInProcess) {
            view.setUnlimited(isChecked)
            val toSet = if (isChecked) 60 * 24 else timeSettings.weeklyLimitForToday()?.let { if (it == 60 * 24) 60 * 8 else timeSettings.weeklyLimitForToday() }
            val todayTime = Realm.getDefaultInstance().where(UserTodayTime::class.java).equalTo("id", childId).findFirst()
            // A write happens only when the stored limit differs; a missing UserTodayTime also
            // counts as different.
            if (todayTime?.limit != toSet)
                ChildTimeController.updateTodayLimit(childId, toSet ?: (60 * 8))
            DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_EDIT_TIME_SET_TIME,
                    DataCollectionController.Property("timeChanged", toSet.toString()))
            DataCollectionController.sendEventWhenFirst(DataCollectionController.Event.FIRST_ADJUST_SCR_TIME)
            DataCollectionController.sendEvent(DataCollectionController.Event.TOGGLE_SET_UNLIMITED_TODAY_SCREEN_TIME)
        }
    }

    override fun onTimeChanged(value: Int) {
        // The flag stays set until the service confirms with TodayLimitChangedServiceEvent in
        // onEvents.
        this.timeChangeInProcess = true
        ChildTimeController.timeSubject.onNext(childId to value)
    }

    /**
     * Assigned only by updateLimitsAndExhaustedMode, on each settings emission.
     */
    private lateinit var timeSettings: UserTimeSettings
    private var timeChangeInProcess = false

    private lateinit var user: User

    private fun updateTimes(userTodayTime: UserTodayTime) {
        view.showTodayValues(userTodayTime.used, userTodayTime.left(), userTodayTime.isUnlimited)
        val pending = timeChangeInProcess
        // The flag is raised only for the setUnlimited call and then restored, so a pending user
        // edit is not lost.
        timeChangeInProcess = true
        view.setUnlimited(userTodayTime.isUnlimited)
        timeChangeInProcess = pending
        // No suggestion while an edit is pending, so the setter is not overwritten before the
        // service confirms.
        if (!timeChangeInProcess)
            view.suggestValueForSetter(userTodayTime.limit)
    }

    private fun updateLimitsAndExhaustedMode(timeSettings: UserTimeSettings) {
        this.timeSettings = timeSettings
        timeSettings.limitsInMinutes?.let { view.showLimits(dayNames, it, dayInWeekIndex) }
        timeSettings.exhaustedModeId?.let { modeId ->
            user.modes?.firstOrNull { it.id == modeId }?.let { view.showTimeOutMode(it.toModeKind()) }
        }
    }


    override fun onStart() {
        super.onStart()
        // Throws if no User exists for childId.
        user = Realm.getDefaultInstance().where(User::class.java).equalTo("id", childId).findFirst()!!
        // If no settings row exists, there is no subscription and timeSettings stays unassigned.
        Realm.getDefaultInstance().where(UserTimeSettings::class.java).equalTo("id", childId).findFirst()?.asFlowable<UserTimeSettings>()?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe { timeSettings -> updateLimitsAndExhaustedMode(timeSettings) }
                ?.let { compositeDisposable.add(it) }

        Realm.getDefaultInstance().where(UserTodayTime::class.java).equalTo("id", childId).findFirst()?.asFlowable<UserTodayTime>()
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe { tt -> updateTimes(tt) }
                ?.let { compositeDisposable.add(it) }

        DataCollectionController.sendEvent(DataCollectionController.Event.SCREEN_EDIT_TIME)
    }

    override fun onEvents(events: Set<Event>) {
        for (event in events) {
            if (event is TodayLimitChangedServiceEvent) {
                // The service has applied the limit: clear the flag, suggest the stored limit and
                // remove the event so it is not handled again.
                timeChangeInProcess = false
                Realm.getDefaultInstance().where(UserTodayTime::class.java).equalTo("id", childId).findFirst()?.let {
                    view.suggestValueForSetter(it.limit)
                }
                GlobalStates.removeEvent(event)
            }
            super.onEvents(events)
        }
    }
}
