/*
 * Edits the daily screen-time limits of one child for one or more weekdays. onStart loads the
 * child's User and the first emission of its UserTimeSettings. updateLimits then shows the week,
 * marks the initial day as selected and creates an InputInterpreter seeded with that day's
 * minutes. Keypad and unlimited events change the presenter's state. onApplyClicked merges the
 * chosen minutes into the stored week or a default week, saves the result through
 * ChildTimeController and goes back. Keypad input is ignored until updateLimits has run, because
 * the interpreter is null before then.
 */
package com.obtavan.netnanny.screens.timelimitweekly

import com.obtavan.netnanny.core.dayInWeekIndex
import com.obtavan.netnanny.core.dayNames
import com.obtavan.netnanny.core.controllers.ChildTimeController
import com.obtavan.netnanny.core.controllers.DataCollectionController
import com.obtavan.netnanny.core.model.User
import com.obtavan.netnanny.core.model.UserTimeSettings
import com.obtavan.netnanny.screens.base.BasePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.realm.Realm
import ru.escapetech.zift.parent.R

class TimeLimitWeeklyPresenter(
    override val view: TimeLimitWeeklyContract.View,
    arguments: Pair<String, Int>
) : BasePresenter<TimeLimitWeeklyContract.View>(), TimeLimitWeeklyContract.Presenter {

    private val childId = arguments.first
    /**
     * initialDay indexes selectedDays directly, so it must be between 0 and 6.
     */
    private val initialDay = arguments.second

    private var interpreter: InputInterpreter? = null

    private var user: User? = null
    private var timeSettings: UserTimeSettings? = null
    private var isUnlimited = false
    /**
     * There is one flag per weekday, and only initialDay starts selected.
     */
    private val selectedDays = Array(7, { false }).also { it[initialDay] = true }

    override fun onDayClicked(index: Int) {
        // Deselecting the only selected day is undone below. For example, clicking index 2 when
        // only day 2 is selected leaves day 2 selected.
        selectedDays[index] = !selectedDays[index]
        // At least one day always stays selected
        if (selectedDays.none { it }) {
            selectedDays[index] = true
        }
        view.setDaysSelection(selectedDays)
    }

    override fun onUnlimitedChanged(isChecked: Boolean) {
        view.setUnlimited(isChecked)
        isUnlimited = isChecked
        DataCollectionController.sendEvent(DataCollectionController.Event.TOGGLE_WEEKLY_UNLIMITED,
                DataCollectionController.Property("checked", isChecked.toString()))
    }

    override fun onNumClicked(value: Int) {
        interpreter?.onNumClicked(value)
    }

    override fun onBackspaceClicked() {
        interpreter?.onBackspaceClicked()
    }

    override fun onApplyClicked() {
        // Unlimited is stored as 1440 minutes, a whole day. If the interpreter is still null, time
        // is null and Apply does nothing.
        val time = if (isUnlimited) 24 * 60 else interpreter?.digitsToMinutes()
        time?.let {
            if (it == 0) {
                view.displayInfoDialog(getString(R.string.screen_time_allocations_cannot_set_to_null))
            } else {
                // Days with no stored limit default to 1440, which means unlimited.
                val timeList = IntArray(7, { 24 * 60 })
                // Stored limits fill the array by position and replace the defaults before the
                // selected days are overwritten.
                Realm.getDefaultInstance().where(UserTimeSettings::class.java).equalTo("id", childId).findFirst()?.limitsInMinutes?.forEachIndexed { index, amount ->
                    timeList[index] = amount
                }
                selectedDays.forEachIndexed { index, b ->
                    if (b) {
                        timeList[index] = it
                    }
                }
                ChildTimeController.updateLastWeeklyLimits(childId, timeList.toList())
                var days = ""
                selectedDays.forEachIndexed { index, b ->
                    if (b) {
                        // This builds a comma-separated list of indices for the event. For
                        // example, days 1 and 3 give "1, 3".
                        days += (if (days == "") "" else ", ") + index.toString()
                    }
                }
                DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_EDIT_TIME_WEEKLY_SET_TIME,
                    DataCollectionController.Property("day", days),
                    DataCollectionController.Property("time", it.toString()))
                DataCollectionController.sendEventWhenFirst(DataCollectionController.Event.FIRST_ADJUST_SCR_TIME)
                mainPresenter?.onBackPressed()
            }
        }
    }

    private fun updateLimits(timeSettings: UserTimeSettings) {
        this.timeSettings = timeSettings
        timeSettings.limitsInMinutes?.let {
            view.showLimits(dayNames, it, dayInWeekIndex)
            view.setDaysSelection(selectedDays)

            // A missing entry for the initial day counts as unlimited.
            val time = it[initialDay] ?: 24 * 60

            val hours = time / 60
            val minutes = time % 60
            // Any value of 1440 or more counts as unlimited. For example, 1500 minutes splits into
            // 25 h 0 m but is shown as unlimited.
            isUnlimited = time >= 24 * 60
            view.setUnlimited(isUnlimited)
            view.showTime(hours, minutes, isUnlimited)

            // Unlimited days start editing from an 8 hour default
            interpreter = InputInterpreter(if (isUnlimited) 8 * 60 else time).apply {
                // The listener reads isUnlimited each time it runs, so a later toggle changes how
                // new values are shown.
                onValueChangeListener = { h, m -> view.showTime(h, m, isUnlimited) }
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // The non-null assertion throws if no User has this id.
        user = Realm.getDefaultInstance().where(User::class.java).equalTo("id", childId).findFirst()!!

        // firstOrError takes only the first emission, so later changes to the settings do not
        // refresh the screen. The subscription is kept in compositeDisposable.
        Realm.getDefaultInstance().where(UserTimeSettings::class.java).equalTo("id", childId).findFirst()?.asFlowable<UserTimeSettings>()?.
            observeOn(AndroidSchedulers.mainThread())?.
            firstOrError()?.
            subscribe({ res, _ -> updateLimits(res) })?.let { compositeDisposable.add(it) }

        DataCollectionController.sendEvent(DataCollectionController.Event.SCREEN_EDIT_TIME)
    }

}
