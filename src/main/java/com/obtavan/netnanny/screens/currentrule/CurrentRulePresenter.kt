/*
 * Drives the current-rule card and the rule-choice sheet for one child. onStart subscribes to the
 * child's User record and device list in Realm, and each change updates the view's title,
 * subtitle, sync counts and disabled-device counts. The mode field records whether the sheet is
 * pending. displayIfNeedSheet shows that sheet once for a child with devices and then resets it to
 * HIDED, and mode is saved and restored with the presenter state. Selection callbacks store an
 * index from 0 to 3, which onOkRuleClicked later turns into either a schedule restart or an
 * override mode, with analytics sent through DataCollectionController.
 */
package com.obtavan.netnanny.screens.currentrule

import android.text.format.DateFormat

import com.obtavan.netnanny.core.GlobalStates
import com.obtavan.netnanny.core.controllers.ChildSettingsController
import com.obtavan.netnanny.core.controllers.DataCollectionController
import com.obtavan.netnanny.core.model.ModeKind
import com.obtavan.netnanny.core.model.RuleReason
import com.obtavan.netnanny.core.model.User
import com.obtavan.netnanny.core.model.UserDevice
import com.obtavan.netnanny.core.model.currentMode
import com.obtavan.netnanny.core.model.getEndTime
import com.obtavan.netnanny.core.model.getStartTime
import com.obtavan.netnanny.core.model.hasCreatedSchedule
import com.obtavan.netnanny.core.model.hasDevices
import com.obtavan.netnanny.core.model.screenTimeAvailable
import com.obtavan.netnanny.core.model.toModeKind
import com.obtavan.netnanny.events.Event
import com.obtavan.netnanny.events.RuleSheetAfterAdjustScreenTimeShow
import com.obtavan.netnanny.events.RuleSheetAfterEditScheduleShow
import com.obtavan.netnanny.screens.base.BasePresenter
import com.obtavan.netnanny.system.ModelState

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.realm.Realm

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import ru.escapetech.zift.parent.R
import ru.escapetech.zift.parent.global.Application

/**
 * args.first is the child id and args.second is the name of a Screen constant.
 */
class CurrentRulePresenter(override val view: CurrentRuleContract.View, val args: Pair<String, String>) : BasePresenter<CurrentRuleContract.View>(),
    CurrentRuleContract.Presenter {
    private val childId: String = args.first
    /**
     * Enum valueOf throws IllegalArgumentException when args.second is not exactly a Screen
     * constant name.
     */
    private val screen = CurrentRuleContract.Screen.valueOf(args.second)
    /**
     * Index of the option picked in the sheet: 0 runs the schedule, 1 enables internet, 2 disables
     * internet and 3 pauses the device. It stays null until a pick is made, and then OK applies
     * nothing.
     */
    private var currentSelection: Int? = null
    private var user: User? = null

    /**
     * Both formatters use UTC, so a seconds-since-midnight value gives the same clock time
     * whatever the device's time zone; see toTimeString.
     */
    private val formatterTo12 = SimpleDateFormat("h:mm a", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private val formatterTo24 = SimpleDateFormat("H:mm", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /**
     * HIDED means no sheet is pending. Any other value is shown by the next displayIfNeedSheet
     * call, which onStart and onEvents also make.
     */
    private var mode = CurrentRuleContract.Mode.HIDED

    override fun onMoreClicked() {
        mode = CurrentRuleContract.Mode.DEFAULT
        // Only an explicit false shows the sheet now. Otherwise mode stays DEFAULT and the sheet
        // appears on the next onStart.
        if (GlobalStates.expireState.value == false) {
            displayIfNeedSheet()
        }
    }

    override fun onRunScheduleSelected() {
        currentSelection = 0
        view.selectRunSchedule()
    }

    override fun onEnableInternetSelected() {
        currentSelection = 1
        view.selectEnableInternet()
    }

    override fun onDisableInternetSelected() {
        currentSelection = 2
        view.selectDisableInternet()
    }

    override fun onPauseDeviceSelected() {
        currentSelection = 3
        view.selectPauseDevise()
    }

    override fun onAdjustScreenTimeClicked() {
        // The dialog is hidden before navigating, but mode is left non-HIDED, so the sheet reopens
        // when this presenter next runs onStart.
        mode = CurrentRuleContract.Mode.AFTER_EDIT_SCHEDULE
        mainPresenter?.doHideCustomDialog()
        mainPresenter?.doEditScreenTimeLimitTodayClicked(childId)
    }

    override fun onEditScheduleClicked() {
        mode = CurrentRuleContract.Mode.AFTER_EDIT_SCHEDULE
        mainPresenter?.doHideCustomDialog()
        mainPresenter?.doSchedule(childId)

        // Analytics are sent only from these two screens: OVERVIEW has its own edit event and
        // CHILD gets the child-profile one.
        if (screen == CurrentRuleContract.Screen.CHILD || screen == CurrentRuleContract.Screen.OVERVIEW) {
            val event = when (screen) {
                CurrentRuleContract.Screen.OVERVIEW -> DataCollectionController.Event.BUTTON_FAMILY_OVERVIEW_SCHEDULE_EDIT
                else ->  DataCollectionController.Event.BUTTON_CHILD_PROFILE_SHEDULE_EDIT
            }
            DataCollectionController.sendEvent(event)
        }
    }

    override fun onOkRuleClicked() {
        // The child is looked up again so overrides use the mode ids currently stored. Options 1
        // to 3 are matched by mode name against ModeKind strings, and a missing user, mode list or
        // matching mode applies nothing.
        Realm.getDefaultInstance().let {
            val user = it.where(User::class.java)
                .equalTo("id", childId).findFirst()
            user?.modes?.let { modes ->
                currentSelection?.let {
                    when (it) {
                        0 -> startSchedule()
                        1 -> {
                            val modeId = modes.firstOrNull { it.name == ModeKind.STANDARD.string }?.id
                            modeId?.let { modeId ->
                                startOverride(modeId)
                            }
                        }
                        2 -> {
                            val modeId = modes.firstOrNull { it.name == ModeKind.NO_INTERNET.string }?.id
                            modeId?.let { modeId ->
                                startOverride(modeId)
                            }
                        }
                        3 -> {
                            val modeId = modes.firstOrNull { it.name == ModeKind.PAUSE_DEVICE.string }?.id
                            modeId?.let { modeId ->
                                startOverride(modeId)
                            }
                        }
                        else -> {}
                    }
                }
            }
        }
        // The sheet is closed and marked hidden whether or not anything was applied.
        mode = CurrentRuleContract.Mode.HIDED
        mainPresenter?.doHideCustomDialog()
    }

    override fun onCancelRuleClicked() {
        mode = CurrentRuleContract.Mode.HIDED
        mainPresenter?.doHideCustomDialog()
    }

    override fun onExclamationBlockClicked() {
        mainPresenter?.doDevicesAndDeviceStatus(childId)
    }

    private fun startSchedule() {
        // Choosing the schedule is done by deleting the child's parental mode; startOverride is
        // the counterpart that adds one.
        ChildSettingsController.deleteParentalMode(childId)

        DataCollectionController.sendEventWhenFirst(DataCollectionController.Event.FIRST_USE_SCHEDULE)

        if (screen == CurrentRuleContract.Screen.CHILD || screen == CurrentRuleContract.Screen.OVERVIEW) {
            val event = when (screen) {
                CurrentRuleContract.Screen.OVERVIEW -> DataCollectionController.Event.BUTTON_FAMILY_OVERVIEW_SCHEDULE_SET
                else -> DataCollectionController.Event.BUTTON_CHILD_PROFILE_SHEDULE_SET
            }
            DataCollectionController.sendEvent(event)
        }
    }

    private fun startOverride(modelId: String) {
        // The chosen mode id becomes the child's parental mode, and the same id is sent as the
        // analytics "mode" property.
        ChildSettingsController.addParentalMode(childId, modelId)

        DataCollectionController.sendEventWhenFirst(DataCollectionController.Event.FIRST_APPLY_RULES)

        if (screen == CurrentRuleContract.Screen.CHILD) {
             DataCollectionController.sendEvent(
                 DataCollectionController.Event.BUTTON_FAMILY_OVERVIEW_RULE_SET,
                 DataCollectionController.Property("mode", modelId)
             )
        }
    }

    /**
     * Title and subtitle are picked in three tiers: whether the child has devices, then whether a
     * schedule exists, then whether screen time remains. ruleTitle comes from the current mode's
     * ModeKind, and modeSchedule from the mode named by timeSettings.exhaustedModeId. Either one
     * is null when its id or name does not resolve.
     */
    private fun userStateChanged(user: User) {
        if (user.hasDevices()) {
            // Null counts fall back to 0; for example, no status and 5 devices reports (0, 5).
            view.setSyncOutDevices(user.status?.devicesOutOfSyncCount ?: 0, user.devices?.size ?: 0)
            view.setSemitransparent(false)

            val mode = user.currentMode()
            val modeKind = mode?.name?.toModeKind()
            val ruleTitle = modeKind?.let { getString(it.ruleResId) }
            val modeSchedule: ModeKind? = user.timeSettings?.exhaustedModeId
                ?.let {  id ->
                    user.modes?.firstOrNull {
                        it.id == id
                    }?.name?.toModeKind()
                }

            if (user.hasCreatedSchedule()) {
                if (user.screenTimeAvailable()) {
                    if (user.currentRule?.reason == RuleReason.SCHEDULE.string) {
                        view.setRuleTitle(ruleTitle)
                        // 1440 minutes is a whole day, so such a rule shows the all-day text,
                        // while a null duration counts as 0 and takes the time-range branch. For
                        // example, start 30600 and end 61200 seconds read "8:30 AM - 5:00 PM"
                        // after the scheduled text on a 12-hour device, and a missing time becomes
                        // an empty string.
                        if ((user.currentRule?.durationInMinutes) ?: 0 == 1440) {
                            view.setRuleSubtitle(
                                getString(R.string.scheduled_all_day)
                            )
                        } else {
                            view.setRuleSubtitle(
                                getString(R.string.scheduled) + " " +
                                        "${user.currentRule?.getStartTime()?.toTimeString() ?: ""} - " +
                                        "${user.currentRule?.getEndTime()?.toTimeString() ?: ""}"
                            )
                        }
                    } else {
                        // A schedule exists but the current rule has another reason, so the mode's
                        // title is paired with the not-running text.
                        view.setRuleTitle(ruleTitle)
                        view.setRuleSubtitle(
                            getString(R.string.schedule_not_running)
                        )
                    }
                } else {
                    // screen time exhausted
                    if (user.currentRule?.reason == RuleReason.SCHEDULE.string) {
                        // With screen time exhausted, the subtitle depends only on the exhausted
                        // mode: PAUSE_DEVICE shows the paused text, and any other kind or null
                        // shows the no-internet text.
                        view.setRuleTitle(
                            getString(R.string.screen_time_exhausted)
                        )
                        view.setRuleSubtitle(
                            getString(when (modeSchedule) {
                                    ModeKind.PAUSE_DEVICE -> R.string.device_paused
                                    else -> R.string.mode_kind_no_internet
                            })
                        )
                    } else {
                        view.setRuleTitle(
                            getString(R.string.screen_time_exhausted)
                        )
                        view.setRuleSubtitle(
                            getString(when (modeSchedule) {
                                ModeKind.PAUSE_DEVICE -> R.string.device_paused
                                else -> R.string.mode_kind_no_internet
                            })
                        )
                    }
                }
            } else {
                // no schedule created
                if (user.screenTimeAvailable()) {
                    // Without a schedule, the mode title moves into the subtitle and the title is
                    // cleared.
                    view.setRuleTitle(null)
                    view.setRuleSubtitle(ruleTitle)
                } else {
                    view.setRuleTitle(
                        getString(R.string.screen_time_exhausted)
                    )
                    view.setRuleSubtitle(
                        getString(when (modeSchedule) {
                            ModeKind.PAUSE_DEVICE -> R.string.device_paused
                            else -> R.string.mode_kind_no_internet
                        })
                    )
                }
            }
        } else {
            // With no devices, the card is dimmed and shows only the no-devices text.
            view.setSemitransparent(true)
            view.setRuleTitle(null)
            view.setRuleSubtitle(
                getString(R.string.no_devices)
            )
        }
    }

    /**
     * Counts devices whose reason equals the UNRESTRICTED string and reports that count against
     * the total; an empty list gives (0, 0).
     */
    private fun devicesStateChanged(devices: List<UserDevice>) {
        var paused = 0
        val total = devices.size
        devices.forEach {
            if (it.reason == RuleReason.UNRESTRICTED.string) {
                paused++
            }
        }
        view.setDisabledDevices(paused, total)
    }

    // Formats a time of day given in seconds as a clock string
    private fun Int.toTimeString(): String {
        // The value is in seconds, so it is scaled to milliseconds. With the UTC formatters, 30600
        // becomes 8:30 or 8:30 AM, and the 12/24-hour choice follows the system setting on each
        // call.
        val date = Date(this * 1000L)
        return if (DateFormat.is24HourFormat(Application.self)) {
            formatterTo24.format(date)
        } else {
            formatterTo12.format(date)
        }
    }

    private fun displayIfNeedSheet() {
        // The sheet is shown only for a stored child that has devices. Mode is reset to HIDED even
        // when nothing is shown, so each pending request is used up once.
        if (mode != CurrentRuleContract.Mode.HIDED) {
            Realm.getDefaultInstance().let {
                val user = it.where(User::class.java)
                    .equalTo("id", childId).findFirst()
                    if (user != null && user.hasDevices()) {
                        view.displayRuleDialog(user, mode)
                    }
            }
            mode = CurrentRuleContract.Mode.HIDED
        }
    }

    override fun onStart() {
        super.onStart()
        var disposable: Disposable? = null

        // findFirstAsync loads in the background. The isValid filter drops emissions whose object
        // is no longer valid, and copyFromRealm hands an unmanaged copy to the main-thread
        // subscriber.
        Realm.getDefaultInstance().where(User::class.java)
            .equalTo("id", childId).findFirstAsync()?.let { it ->
                disposable = it.asFlowable<User>()
                    .filter { it.isValid }
                    .map { Realm.getDefaultInstance().copyFromRealm(it) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { it?.let(::userStateChanged) }
            compositeDisposable.add(disposable!!)
        }

        Realm.getDefaultInstance().use {
            // Devices are linked to the child through their owners list, and each changeset passes
            // the whole current collection to devicesStateChanged.
            disposable = it.where(UserDevice::class.java).equalTo("owners.id", childId).findAllAsync()
                .asChangesetObservable()
                .map { it.collection }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    it?.let(::devicesStateChanged)
                }
            compositeDisposable.add(disposable!!)
        }
        // Called after subscribing, so a mode restored from saved state or left as DEFAULT by
        // onMoreClicked is shown when the screen starts.
        displayIfNeedSheet()
    }

    override fun onEvents(events: Set<Event>) {
        // Only events for this child are handled. Each one sets mode, shows the sheet and is then
        // removed from GlobalStates so it is not handled a second time.
        events.filterIsInstance<RuleSheetAfterEditScheduleShow>().forEach {
            if (it.childId == childId) {
                mode = CurrentRuleContract.Mode.AFTER_EDIT_SCHEDULE
                displayIfNeedSheet()
                GlobalStates.removeEvent(it)
            }
        }
        events.filterIsInstance<RuleSheetAfterAdjustScreenTimeShow>().forEach {
            if (it.childId == childId) {
                mode = CurrentRuleContract.Mode.AFTER_ADJUST_SCREEN_TIME
                displayIfNeedSheet()
                GlobalStates.removeEvent(it)
            }
        }
    }

    override fun onRestoreState(state: ModelState.Reader) {
        super.onRestoreState(state)
        // Restores a pending sheet kind; a stored string that is not a Mode name makes valueOf
        // throw.
        state.getString(STATE_MODE)?.let { mode = CurrentRuleContract.Mode.valueOf(it) }
    }

    override fun onSaveState(state: ModelState.Writer) {
        // The enum name is stored so onRestoreState can rebuild the value with valueOf.
        state.set(STATE_MODE, mode.toString())
        super.onSaveState(state)
    }

    private companion object {
        const val STATE_MODE = "mode"
    }
}
