/*
 * Presents one child's weekly schedule and keeps its current-time marker moving. onStart
 * subscribes to the child's User record in Realm and redraws on each valid emission. It also
 * starts a timer that refreshes the marker at once and then every 30 seconds, and it sends screen
 * analytics. Day taps go to the main presenter for editing.
 */
package com.obtavan.netnanny.screens.schedule

import com.obtavan.netnanny.core.GlobalStates
import com.obtavan.netnanny.core.controllers.DataCollectionController
import com.obtavan.netnanny.core.model.ModeKind
import com.obtavan.netnanny.core.model.User
import com.obtavan.netnanny.core.model.isActiveOnDay
import com.obtavan.netnanny.core.model.toModeKind
import com.obtavan.netnanny.events.RuleSheetAfterEditScheduleShow
import com.obtavan.netnanny.screens.base.BasePresenter

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.realm.Realm

import java.util.Calendar
import java.util.concurrent.TimeUnit

class SchedulePresenter(override val view: ScheduleContract.View,
                        private val childId: String
) : BasePresenter<ScheduleContract.View>(), ScheduleContract.Presenter {

    override fun onDayClicked(dayIndex: Int) {
        mainPresenter?.doScheduleEdit(childId, dayIndex)
    }

    override fun onBackPressed(): Boolean {
        GlobalStates.addEvent(RuleSheetAfterEditScheduleShow(childId))
        return super.onBackPressed()
    }

    private fun updateNow() {
        val calendar = Calendar.getInstance()
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so Sunday becomes 0. Position is seconds since
        // midnight: 14:05:30 gives 14*3600 + 5*60 + 30 = 50730.
        val dayIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1
        val position = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND)
        view.showNow(dayIndex, position)
    }

    private fun updateView(user: User) {
        // NO_RESTRICTIONS modes are left out, so the fragment also drops their time blocks; a null
        // list counts as empty.
        val modes = user.modes?.filter { it.name.toModeKind() != ModeKind.NO_RESTRICTIONS } ?: emptyList()
        // Always builds seven lists for day indexes 0 to 6, each sorted by startTime; a block
        // active on several days appears in each of them.
        val timeBlocks = (0 until 7).map {  day -> (user.timeBlocks ?: emptyList())
                .filter{ it.isActiveOnDay(day) }.sortedBy { it.startTime }}
        view.showTimeBlocks(modes, timeBlocks)
    }

    override fun onStart() {
        super.onStart()

        val user = Realm.getDefaultInstance().where(User::class.java)
                .equalTo("id", childId)
                .findFirstAsync()

        user?.let {
            compositeDisposable.add(
                    it.asFlowable<User>()
                            .filter { it.isValid }
                            .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer {
                                updateView(it)
                            }))
        }

        compositeDisposable.add(
                Observable.interval(30, TimeUnit.SECONDS)
                        .startWith(0)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer { updateNow() }))


        // A null premium state counts as free, so the free event is sent along with the general
        // one.
        if (GlobalStates.premiumState.value != true) {
            DataCollectionController.sendEvent(DataCollectionController.Event.SCREEN_SCHEDULE_RULES_WEEK_FREE)
        }
        DataCollectionController.sendEvent(DataCollectionController.Event.SCREEN_SCHEDULE_RULES_WEEK)
        DataCollectionController.sendEventWhenFirst(DataCollectionController.Event.FIRST_VISIT_SCHEDULE)

    }
}
