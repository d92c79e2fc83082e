/*
 * Presents a child's daily screen time as a week or month list. onStart asks the children
 * controller for accumulated screen time, then observes the child's UserScreenTime records in
 * Realm, rebuilding a map keyed by record date and redrawing on each change. displayTab builds
 * per-day rows of minutes and a label through getData, which walks a UTC calendar one day at a
 * time, and passes them to the view. Tab clicks switch the active tab, redraw, and send an
 * analytics event.
 */
package com.obtavan.netnanny.screens.childcontent.screentime

import com.obtavan.netnanny.core.Today
import com.obtavan.netnanny.core.controllers.ChildrenController
import com.obtavan.netnanny.core.controllers.DataCollectionController
import com.obtavan.netnanny.core.model.UserScreenTime
import com.obtavan.netnanny.core.syncWithServer
import com.obtavan.netnanny.core.toDayStart
import com.obtavan.netnanny.screens.localeForFormatter
import com.obtavan.netnanny.screens.toHourAndMinutes
import com.obtavan.netnanny.screens.base.BasePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.realm.Realm
import ru.escapetech.zift.parent.global.Application
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

class ScreenTimePresenter(override val view: ScreenTimeContract.View,
                          private val childId: String) : BasePresenter<ScreenTimeContract.View>(), ScreenTimeContract.Presenter {
    private var activeTab = ScreenTimeContract.Tab.WEEK
    /**
     * Keyed by each record's date in epoch millis; getData looks up the calendar's millis after
     * toDayStart, so a record counts only when its date equals that exact value, and days without
     * one show zero.
     */
    private var screenTimes: Map<Long, UserScreenTime> = emptyMap()
    private val dateFormat = SimpleDateFormat("d MMM", localeForFormatter).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private val dayOfWeekFormat = SimpleDateFormat("EEE", localeForFormatter).apply { timeZone = TimeZone.getTimeZone("UTC") }

    override fun onTabClick(tab: ScreenTimeContract.Tab) {
        // Clicking the tab that is already active does nothing, so there is no redraw and no
        // duplicate event.
        if (activeTab != tab) {
            activeTab = tab
            displayTab()

            DataCollectionController.sendEvent(if (tab == ScreenTimeContract.Tab.WEEK) DataCollectionController.Event.TAB_TIME_WKL_TAB else DataCollectionController.Event.TAB_TIME_MTH_TAB)
        }
    }

    private fun displayTab(){
        val calendar = Calendar.getInstance().apply { timeZone = TimeZone.getTimeZone("UTC") }
        val currentTime = calendar.timeInMillis
        val (pageId, tabData) = when (activeTab) {
            ScreenTimeContract.Tab.WEEK -> {
                calendar.timeInMillis = currentTime
                // Seven days ending today: going back six days gives the first day, whose
                // DAY_OF_WEEK (1 to 7) becomes the page id.
                calendar.add(Calendar.DATE, -6)
                val pageId = calendar.get(Calendar.DAY_OF_WEEK)
                pageId to listOf(getData(calendar, 7))
            }
            ScreenTimeContract.Tab.MONTH -> {
                calendar.timeInMillis = monthAgoWeekStart()
                // Whole days from the week start to now, plus one to include today; for example,
                // 30 days and 10 hours gives 30 + 1 = 31 days.
                val dataDays = getData(calendar, ((currentTime - calendar.timeInMillis) / 86400000).toInt() + 1).toList()

                // Splits the days into consecutive chunks of `step` days
                tailrec fun dataPair(from: Int, step: Int, to: List<Array<Pair<Int, String>>>): List<Array<Pair<Int, String>>> =
                        if (from >= dataDays.size) to
                        else dataPair(from + step, step, to + listOf(dataDays.subList(from, minOf(dataDays.size, from + step)).toTypedArray()))

                // The month page id is fixed at 1; the data is split into 7-day chunks, the last
                // possibly shorter, so 31 days gives four full chunks and one of 3.
                1 to dataPair(0, 7, emptyList())
            }
        }
        view.showTab(activeTab, activeTab == ScreenTimeContract.Tab.MONTH, pageId, tabData)
    }

    /**
     * Goes back four weeks, then to the first day of that week; for example, a Wednesday (4) moves
     * back 3 days to day 1.
     */
    private fun monthAgoWeekStart() = Calendar.getInstance().syncWithServer()
            .run {
                add(Calendar.WEEK_OF_YEAR, -4)
                add(Calendar.DATE, 1 - get(Calendar.DAY_OF_WEEK))
                toDayStart()
                timeInMillis
            }

    private fun getData(calendar: Calendar, days: Int): Array<Pair<Int, String>> {
        // Stepping back one day first lets the loop add a day before each read, so the first row
        // is the starting day. The passed calendar is mutated and ends on the last day.
        calendar.add(Calendar.DATE, -1)
        calendar.toDayStart()

        return (1..days).map {
            calendar.add(Calendar.DATE, 1)
            val seconds = (screenTimes[calendar.timeInMillis])?.seconds ?: 0
            // Seconds are truncated to whole minutes, so 179 s becomes 2.
            val minutes = seconds / 60
            val dateString = calendar.timeInMillis.let { "${dateFormat.format(it)} · ${dayOfWeekFormat.format(it)} · ${minutes.toHourAndMinutes(Application.self, false)}" }
            minutes to dateString
        }.toTypedArray()
    }

    override fun onStart() {
        super.onStart()

        // The return values are not used; the rows shown come from the Realm query below.
        ChildrenController.getAccumulatedScreenTime(childId, Today().decreaseDays(31).toString())
        ChildrenController.getAccumulatedScreenTime(childId, Today().decreaseDays(1).toString())
        val getScreenTimeDisposable = Realm.getDefaultInstance()
                .where(UserScreenTime::class.java)
                .equalTo(UserScreenTime::userId.name, childId)
                .findAllAsync()
                .asChangesetObservable()
                .map { it.collection }
                .map { screenTimes ->
                    screenTimes.map { it.date.time to it }.toMap()
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Each change replaces the whole map and redraws the current tab.
                    screenTimes = it
                    displayTab()
                }
        // Tracked in compositeDisposable together with the presenter's other subscriptions.
        compositeDisposable.add(getScreenTimeDisposable)

        // Week is the starting tab, so its event is sent on start.
        DataCollectionController.sendEvent(DataCollectionController.Event.TAB_TIME_WKL_TAB)
    }
}
