/*
 * Drives a child's profile settings screen, keyed by childId. Taps become navigation calls on the
 * main presenter, and content filters, custom filters, websites, apps and social media protection
 * only navigate when premium state is true. Most taps and each switch change also send an
 * analytics event. onStart caches the child's stored UserSettings and pushes them to the view, and
 * the switch handlers compare against that cache to decide whether to write. Removing a profile
 * shows a dialog whose remove action carries code 1020, onResult turns that code into a delete,
 * and onEvents returns to the main screen once UserDeleteSuccess arrives.
 */
package com.obtavan.netnanny.screens.profilesettings

import android.content.Intent

import com.obtavan.netnanny.core.GlobalStates
import com.obtavan.netnanny.core.controllers.ChildSettingsController
import com.obtavan.netnanny.core.controllers.ChildrenController
import com.obtavan.netnanny.core.controllers.DataCollectionController
import com.obtavan.netnanny.core.model.User
import com.obtavan.netnanny.core.model.UserBaseInfo
import com.obtavan.netnanny.core.model.UserSettings
import com.obtavan.netnanny.events.Event
import com.obtavan.netnanny.events.UserDeleteServiceEvent
import com.obtavan.netnanny.events.UserDeleteSuccess
import com.obtavan.netnanny.screens.base.BasePresenter
import com.obtavan.netnanny.screens.base.DialogData
import com.obtavan.netnanny.screens.main.MainContract

import io.reactivex.android.schedulers.AndroidSchedulers
import io.realm.Realm

import ru.escapetech.zift.parent.R

class ProfileSettingsPresenter(override val view: ProfileSettingsContract.View,
                               private val childId: String) :
        BasePresenter<ProfileSettingsContract.View>(),
        ProfileSettingsContract.Presenter {

    /**
     * Latest copy from the Realm flowable started in onStart, null until its first emission. While
     * null, each switch handler's comparison is true, so every change is written and logged.
     */
    private var userSettings: UserSettings? = null

    override fun onDailyScreenTimeClicked() {
        // Screen time is not premium-gated, unlike most of the other sections.
        mainPresenter?.doEditScreenTimeLimitTodayClicked(childId)
        DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_CHILD_PROFILE_SCREEN_TIME)
    }

    override fun onContentFiltersSettingsClicked() {
        // Only an explicit true opens the section, so a null or false state does nothing on tap,
        // while the analytics event below is sent either way.
        if(GlobalStates.premiumState.value == true) {
            mainPresenter?.doContentFilters(childId)
        }
        DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_CHILD_SETTINGS_CATEGORY_SETTINGS)
    }

    override fun onCustomContentFiltersClicked() {
        if(GlobalStates.premiumState.value == true) {
            mainPresenter?.doCustomContentFilters(childId)
        }
    }

    override fun onWebsitesSettingsClicked() {
        if(GlobalStates.premiumState.value == true) {
            mainPresenter?.doWebsites(childId)
        }
        DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_CHILD_SETTINGS_URL_SETTINGS)
    }

    /**
     * A non-premium tap sends both the FREE event and the general one, and a premium tap sends
     * only the general one.
     */
    override fun onAppSettingsClicked() {
        if (GlobalStates.premiumState.value == true) {
            mainPresenter?.doApplications(childId)
        } else {
            DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_CHILD_SETTINGS_APP_SETTINGS_FREE)
        }
        DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_CHILD_SETTINGS_APP_SETTINGS)
    }

    override fun onSocialMediaProtectionClicked() {
        if(GlobalStates.premiumState.value == true) {
            mainPresenter?.doSocialMediaProtection(childId)
        }
    }

    override fun onDeviceAndDeviceStatusClicked() {
        mainPresenter?.doDevicesAndDeviceStatus(childId)
    }
    override fun onAvatarProfileClicked() {
        mainPresenter?.doAvatarAndProfile(childId)
    }

    override fun onProfanityMaskChanged(isChecked: Boolean) {
        // The write and event are skipped when the switch already matches the stored value. A
        // callback that reports the value setSettings just applied therefore causes no second
        // write or log.
        if(userSettings?.isMaskProfanityEnabled != isChecked) {
            ChildSettingsController.updateProfanityMask(childId, isChecked)
            DataCollectionController.sendEvent(DataCollectionController.Event.TOGGLE_STD_RULES_PROFANITY_MASK,
                    DataCollectionController.Property("value", isChecked.toString()))
        }
    }

    override fun onForceSafeSearchChanged(isChecked: Boolean) {
        if(userSettings?.isForceSafeSearchEnabled != isChecked) {
            ChildSettingsController.updateForceSafeSearch(childId, isChecked)
            DataCollectionController.sendEvent(DataCollectionController.Event.TOGGLE_STD_RULES_SAFE_SEARCH,
                    DataCollectionController.Property("value", isChecked.toString()))
        }
    }

    override fun onBlockDeviceSettingsChanged(isChecked: Boolean) {
        if(userSettings?.isBlockAndroidSettingsEnabled != isChecked) {
            ChildSettingsController.updateBlockAndroidSettings(childId, isChecked)
            DataCollectionController.sendEvent(DataCollectionController.Event.TOGGLE_STD_RULES_ANDROID_SETTINGS,
                    DataCollectionController.Property("value", isChecked.toString()))
        }
    }

    override fun onRemovalProtectionChanged(isChecked: Boolean) {
        if(userSettings?.isRemovalProtectionEnabled != isChecked) {
            ChildSettingsController.updateRemovalProtection(childId, isChecked)
            DataCollectionController.sendEvent(DataCollectionController.Event.TOGGLE_STD_RULES_REMV_PROT,
                    DataCollectionController.Property("value", isChecked.toString()))
        }
    }

    override fun onRemoveProfileClicked() {
        // If no UserBaseInfo row matches childId, the dialog text is built with a blank name.
        val name = Realm.getDefaultInstance().where(UserBaseInfo::class.java).equalTo("id", childId).findFirst()?.name ?: ""
        val user = Realm.getDefaultInstance().where(User::class.java).equalTo("id", childId).findFirst()
        // Devices not shared with another profile are removed together with this one
        val devices = user?.devices?.filter { (it.owners?.size ?: 0) <=1 } ?: emptyList()
        // Only devices with zero or one owner are listed. For example, with a tablet owned by two
        // profiles and a phone owned by one, only the phone appears, and with no such devices the
        // shorter name-based message is used instead.
        val text = if (devices.isEmpty()) {
            getString(R.string.delete_child_profile_format, name)
        }
        else {
            "${getString(R.string.removing_this_profile_will_also)}\n\n${devices.joinToString(separator = "\n") { "\u2022 ${it.name}" }}"
        }
        // Action code 1020 is the one onResult maps to deleting this child, and the cancel action
        // uses the shared cancel code.
        view.displayDialogRequest(DialogData(
                null,
                text,
                listOf(DialogData.ActionData(
                        getString(R.string.remove),
                        1020),
                        DialogData.ActionData(
                                getString(R.string.cancel),
                                DialogData.ActionData.ACTION_CANCEL)
                ),
                null))
        DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_EDIT_CHILD_DELETE_PROFILE)
    }

    override fun onStart() {
        super.onStart()
        // If no UserSettings row exists for childId, nothing subscribes, so the switches are never
        // set and userSettings stays null. Emissions are observed on the main thread because they
        // update the view, and the disposable goes into compositeDisposable.
        Realm.getDefaultInstance()
                .where(UserSettings::class.java)
                .equalTo("id", childId)
                .findFirst()
                ?.asFlowable<UserSettings>()
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe {
                    userSettings = it
                    view.setSettings(it.isMaskProfanityEnabled,
                            it.isForceSafeSearchEnabled,
                            it.isRemovalProtectionEnabled,
                            it.isBlockAndroidSettingsEnabled)
                }
                ?.let { compositeDisposable.add(it) }
    }

    /**
     * Each delete event is removed from GlobalStates once handled so it is not processed again.
     * Events of any other type hand the whole set to the base class.
     */
    override fun onEvents(events: Set<Event>) {
        events.forEach {
            when(it) {
                is UserDeleteServiceEvent -> GlobalStates.removeEvent(it)
                is UserDeleteSuccess -> {
                    // Navigation happens before the event is removed.
                    mainPresenter?.doMainScreen()
                    GlobalStates.removeEvent(it)
                }
                else -> super.onEvents(events)
            }
        }
    }

    override fun onResult(requestCode: Int, result: String?, resultIntent: Intent?, error: Throwable?) {
        when (requestCode) {
            // Confirmed removal from the dialog. The screen only closes later, when onEvents
            // receives UserDeleteSuccess.
            1020 -> {

                ChildrenController.deleteChild(childId)
            }
            else -> {
                super.onResult(requestCode, result, resultIntent, error)
            }
        }

    }

}
