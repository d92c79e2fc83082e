/*
 * Applies a child's screen-time settings optimistically: each update writes the new value into the
 * local Realm at once, then sends it to the server, and on error writes back the value captured
 * just before the change. The three update paths (exhausted mode, today's limit, weekly limits)
 * each keep their own disposable and saved "last" fields. When a new edit arrives while a request
 * for the same setting is still pending, the saved value is written back first, the old request is
 * disposed, and the pre-change value is read again, so a rollback always returns to the value
 * before the first pending edit. start() debounces timeSubject so rapid today-limit edits send
 * only one request.
 */
package com.obtavan.netnanny.core.controllers

import android.annotation.SuppressLint
import com.obtavan.netnanny.api.NetNannyApi
import com.obtavan.netnanny.core.GlobalStates
import com.obtavan.netnanny.core.Today
import com.obtavan.netnanny.core.inRealm
import com.obtavan.netnanny.core.inRealmAsync
import com.obtavan.netnanny.core.model.UserTimeSettings
import com.obtavan.netnanny.core.model.UserTodayTime
import com.obtavan.netnanny.core.model.createCoreUserTodayTime
import com.obtavan.netnanny.core.toDate
import com.obtavan.netnanny.events.ExhaustedModeChangeError
import com.obtavan.netnanny.events.ExhaustedModeChanged
import com.obtavan.netnanny.events.TodayLimitChangeError
import com.obtavan.netnanny.events.TodayLimitChanged
import com.obtavan.netnanny.events.TodayLimitChangedServiceEvent
import com.obtavan.netnanny.events.WeeklyLimitChangeError
import com.obtavan.netnanny.events.WeeklyLimitChanged
import com.obtavan.netnanny.system.ContextAware
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.realm.Realm
import io.realm.RealmList
import java.util.Date
import java.util.concurrent.TimeUnit

@SuppressLint("StaticFieldLeak")
object ChildTimeController : ContextAware() {

    /**
     * Each disposable holds the in-flight request for one setting; disposing it drops that
     * request's success and error callbacks, so only the newest request can roll back or report.
     */
    private var todayLimitDisposable: Disposable? = null
    private var weeklyLimitDisposable: Disposable? = null
    private var exhaustedModeIdDisposable: Disposable? = null

    /**
     * Pairs of (childId, minutes); as a PublishSubject it delivers only values pushed after
     * start() has subscribed.
     */
    val timeSubject = PublishSubject.create<Pair<String, Int>>()

    /**
     * These hold the values read before an edit; non-null means a request for that setting is
     * still pending.
     */
    private var lastExhaustedModeId: String? = null
    private var lastWeeklyLimits: List<Int>? = null
    private var lastOverrideLimit: Int? = null
    private var lastOverrideDate: Date? = null
    private var lastTodayTime: UserTodayTime? = null

    fun start() {
        // Only the last pair in a burst goes through, e.g. pushes at 0, 1000 and 2000 ms emit just
        // the 2000 ms value, at 3500 ms.
        timeSubject.debounce(1500, TimeUnit.MILLISECONDS)
            .doOnNext {
                updateTodayLimit(it.first, it.second)
                DataCollectionController.sendEvent(
                    DataCollectionController.Event.BUTTON_EDIT_TIME_SET_TIME,
                    DataCollectionController.Property("timeChanged", it.second.toString())
                )
                DataCollectionController.sendEventWhenFirst(
                    DataCollectionController.Event.FIRST_ADJUST_SCR_TIME
                )
            }
            .subscribe()
    }

    /**
     * Sets which mode the child enters when time is exhausted, locally first and then on the
     * server, rolling back on failure.
     */
    fun updateExhaustedModeId(childId: String, modeId: String) {
        // Restore the value saved by a request that is still pending
        lastExhaustedModeId?.let { savedValue ->
            inRealm {
                it.where(UserTimeSettings::class.java)
                    .equalTo("id", childId)
                    .findFirst()
                    ?.also {
                        it.exhaustedModeId = savedValue
                    }
            }
        }
        exhaustedModeIdDisposable?.dispose()
        // Read before the async write below is queued, so it captures the value the user saw
        // before this edit.
        lastExhaustedModeId = Realm.getDefaultInstance()
            .where(UserTimeSettings::class.java)
            .equalTo("id", childId)
            .findFirst()
            ?.exhaustedModeId
        // Queued without waiting; the server request starts right away.
        inRealmAsync { originalTimerSettings ->
            originalTimerSettings.where(UserTimeSettings::class.java)
                .equalTo("id", childId)
                .findFirst()?.also {
                    it.exhaustedModeId = modeId
                }
        }
        exhaustedModeIdDisposable = NetNannyApi.UserApi.updateChildExhaustedModeId(
            childId,
            modeId
        )
            .subscribeOn(Schedulers.io())
            .doOnError {
                inRealm {
                    it.where(UserTimeSettings::class.java)
                        .equalTo("id", childId)
                        .findFirst()
                        ?.also {
                            // doOnError runs before doFinally, so lastExhaustedModeId still holds
                            // the pre-change value here.
                            it.exhaustedModeId = lastExhaustedModeId
                        }
                }
                GlobalStates.addEvent(ExhaustedModeChangeError())
            }.doOnSuccess {
                GlobalStates.addEvent(ExhaustedModeChanged())
            }.doFinally {
                // Runs on success, error or dispose; clearing it tells the next update that
                // nothing needs restoring.
                lastExhaustedModeId = null
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe()
    }

    fun updateTodayLimit(childId: String, limitInMinutes: Int) {
        // The same string is stored locally (via toDate) and sent to the server, so both record
        // the same day.
        val today = Today(true).toString()
        // Restore the values saved by a request that is still pending
        lastOverrideLimit?.let { savedOverride ->
            inRealm {
                it.where(UserTimeSettings::class.java)
                    .equalTo("id", childId)
                    .findFirst()
                    ?.also {
                        it.overrideInMinutes = savedOverride
                    }
                it.where(UserTimeSettings::class.java)
                    .equalTo("id", childId)
                    .findFirst()
                    ?.also {
                        it.overrideDate = lastOverrideDate
                    }
                lastTodayTime?.let { todayTime ->
                    it.insertOrUpdate(todayTime)
                }
            }
        }
        todayLimitDisposable?.dispose()
        // use closes this instance after the snapshot is taken.
        Realm.getDefaultInstance().use { realm ->
            realm.where(UserTimeSettings::class.java)
                .equalTo("id", childId)
                .findFirst()?.also { lastTime ->
                    lastOverrideLimit = lastTime.overrideInMinutes
                    lastOverrideDate = lastTime.overrideDate
                }
            // Copied out of Realm so the snapshot stays usable as a plain object after later
            // writes change the managed row, and after this instance is closed.
            lastTodayTime = realm.where(UserTodayTime::class.java)
                .equalTo("id", childId)
                .findFirst()?.let { lastTime ->
                    realm.copyFromRealm(lastTime)
                }
        }
        // Writes the new override and rebuilds today's time row from the updated settings, keeping
        // the used amount from the snapshot.
        inRealm {
            it.where(UserTimeSettings::class.java)
                .equalTo("id", childId)
                .findFirst()?.also { timeSettings ->
                    timeSettings.overrideDate = today.toDate()
                    timeSettings.overrideInMinutes = limitInMinutes
                    it.insertOrUpdate(
                        createCoreUserTodayTime(
                            id = childId,
                            used = lastTodayTime?.used,
                            timeSettings = timeSettings
                        )
                    )
                }
        }
        // Disposing the previous request above runs its doFinally, clearing the saved fields
        // before they are re-read, so that order must be kept.
        todayLimitDisposable = NetNannyApi.UserApi.updateChildTodayScreenTimeLimit(
            childId,
            today,
            limitInMinutes
        )
            .subscribeOn(Schedulers.io())
            .doOnError {
                // Puts back the override, its date and the copied today-time row as they were
                // before the edit.
                inRealm {
                    it.where(UserTimeSettings::class.java)
                        .equalTo("id", childId)
                        .findFirst()
                        ?.also { settings ->
                            settings.overrideInMinutes = lastOverrideLimit
                            settings.overrideDate = lastOverrideDate
                        }
                    lastTodayTime?.let { previousTodayTime ->
                        it.insertOrUpdate(previousTodayTime)
                    }
                }
                GlobalStates.addEvent(TodayLimitChangeError())
            }.doOnSuccess {
                GlobalStates.addEvent(TodayLimitChanged())
            }.doFinally {
                lastOverrideDate = null
                lastOverrideLimit = null
                // Sent from doFinally so listeners hear of every finished or cancelled request,
                // success or error.
                GlobalStates.addEvent(
                    TodayLimitChangedServiceEvent()
                )
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe()
    }

    /**
     * Replaces the child's per-day limits list, locally first and then on the server, rolling back
     * on failure.
     */
    fun updateLastWeeklyLimits(childId: String, limits: List<Int>) {
        // Restore the limits saved by a request that is still pending
        lastWeeklyLimits?.let { savedLimits ->
            inRealm {
                it.where(UserTimeSettings::class.java)
                    .equalTo("id", childId)
                    .findFirst()
                    ?.also {
                        // A new unmanaged RealmList is built from the saved plain list before
                        // being assigned to the managed field.
                        it.limitsInMinutes = RealmList<Int>().apply { addAll(savedLimits) }
                    }
            }
        }
        weeklyLimitDisposable?.dispose()
        // toList copies the managed RealmList into a plain list so the saved limits do not change
        // when the row is overwritten.
        lastWeeklyLimits = Realm.getDefaultInstance()
            .where(UserTimeSettings::class.java)
            .equalTo("id", childId)
            .findFirst()
            ?.limitsInMinutes?.toList()
        inRealmAsync { originalTimerSettings ->
            originalTimerSettings.where(UserTimeSettings::class.java)
                .equalTo("id", childId)
                .findFirst()?.also {
                    // The async write below and the request are both started without waiting for
                    // each other.
                    it.limitsInMinutes = RealmList<Int>().apply { addAll(limits) }
                }
        }
        weeklyLimitDisposable = NetNannyApi.UserApi.updateChildWeeklyScreenTimeLimits(
            childId,
            limits
        )
            .subscribeOn(Schedulers.io())
            .doOnError {
                inRealm {
                    it.where(UserTimeSettings::class.java)
                        .equalTo("id", childId)
                        .findFirst()
                        ?.also {
                            // If no limits were saved, the field is set to null rather than left
                            // at the new value.
                            it.limitsInMinutes = lastWeeklyLimits?.let { savedLimits ->
                                RealmList<Int>().apply { addAll(savedLimits) }
                            }
                        }
                }
                GlobalStates.addEvent(WeeklyLimitChangeError())
            }.doOnSuccess {
                GlobalStates.addEvent(WeeklyLimitChanged())
            }.doFinally {
                // Clearing marks no weekly-limit request as pending.
                lastWeeklyLimits = null
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe()
    }
}
