/*
 * Changes a child's on/off settings and parental modes through NetNannyApi. Each of the four
 * setting methods writes the new value to the local UserSettings row before the request is sent,
 * remembers the previous value in its last* field, and writes that value back and posts
 * SettingChangeError if the request fails. Each setting has its own Disposable, so a newer call
 * for the same setting cancels the older one. Mode changes are not written locally; they are keyed
 * per child and, on success, re-fetch that child's status, rule and screen time through
 * ChildrenController.
 */
package com.obtavan.netnanny.core.controllers

import com.obtavan.netnanny.api.NetNannyApi
import com.obtavan.netnanny.core.GlobalStates
import com.obtavan.netnanny.core.inRealm
import com.obtavan.netnanny.core.inRealmAsync
import com.obtavan.netnanny.core.model.Include
import com.obtavan.netnanny.core.model.UserSettings
import com.obtavan.netnanny.events.ModeChangeError
import com.obtavan.netnanny.events.SettingChangeError
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.realm.Realm

object ChildSettingsController {

    /**
     * One in-flight mode request per childId; add and delete for the same child replace each
     * other, while requests for different children run side by side.
     */
    private var modesDisposables: MutableMap<String, Disposable> = mutableMapOf()

    /**
     * Each setting keeps its own request handle, so toggling one setting never cancels a request
     * for another.
     */
    private var blockAndroidSettingsDisposable: Disposable? = null
    private var removalProtectionDisposable: Disposable? = null
    private var forceSafeSearchDisposable: Disposable? = null
    private var profanityMaskDisposable: Disposable? = null

    // Value stored before a pending request; null when no request is in flight
    private var lastBlockAndroidSettings: Boolean? = null
    private var lastRemovalProtection: Boolean? = null
    private var lastForceSafeSearch: Boolean? = null
    private var lastProfanityMask: Boolean? = null

    /**
     * Example: the stored value is false and the user switches it on, so last=false and true is
     * written and sent. If the user switches it off before the reply, false is written back, the
     * first request is disposed, and the snapshot reads false, so a failure of the second request
     * restores false.
     */
    fun updateForceSafeSearch(childId: String, value: Boolean) {
        // Roll back the value of a request that is still pending
        lastForceSafeSearch?.let { bool ->
            inRealm {
                where(UserSettings::class.java).equalTo("id", childId)
                    .findFirst()?.apply {
                        isForceSafeSearchEnabled = bool
                    }
            }
        }
        // Disposing the old chain runs its doFinally, which clears lastForceSafeSearch, so the
        // snapshot below must be taken after this call or it would be wiped.
        forceSafeSearchDisposable?.dispose()
        // Read before the write below, so it holds the value from before this change; it is null
        // when no row has this childId, and then a failure has nothing to restore.
        lastForceSafeSearch = Realm.getDefaultInstance().where(UserSettings::class.java).equalTo("id", childId)
            .findFirst()?.isForceSafeSearchEnabled
        // Written before the request so the UI shows the new value at once, without waiting for
        // the server.
        inRealmAsync {
            where(UserSettings::class.java).equalTo("id", childId)
                .findFirst()?.apply {
                    isForceSafeSearchEnabled = value
                }
        }
        // The request is kept so the next call for this setting can cancel it.
        forceSafeSearchDisposable = NetNannyApi.UserApi.updateChildSettingForceSafeSearch(childId, value)
            .subscribeOn(Schedulers.io())
            .doOnError {
                // Restore the previous value when the request fails
                inRealm {
                    // Read at failure time, since a newer call may already have replaced or
                    // cleared this value.
                    lastForceSafeSearch?.let { bool ->
                        where(UserSettings::class.java).equalTo("id", childId)
                            .findFirst()?.apply {
                                isForceSafeSearchEnabled = bool
                            }
                    }
                }
                GlobalStates.addEvent(SettingChangeError())
            }
            .doFinally {
                // Runs on success, failure or dispose, marking that no request is pending for this
                // setting.
                lastForceSafeSearch = null
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({}, {})
    }

    /**
     * Same sequence as updateForceSafeSearch, applied to isRemovalProtectionEnabled with its own
     * handle and snapshot.
     */
    fun updateRemovalProtection(childId: String, value: Boolean) {
        // Roll back the value of a request that is still pending
        lastRemovalProtection?.let { bool ->
            inRealm {
                where(UserSettings::class.java).equalTo("id", childId)
                    .findFirst()?.apply {
                        isRemovalProtectionEnabled = bool
                    }
            }
        }
        // Must come before the snapshot, for the same doFinally reason as in
        // updateForceSafeSearch.
        removalProtectionDisposable?.dispose()
        lastRemovalProtection = Realm.getDefaultInstance().where(UserSettings::class.java).equalTo("id", childId)
            .findFirst()?.isRemovalProtectionEnabled
        inRealmAsync {
            where(UserSettings::class.java).equalTo("id", childId)
                .findFirst()?.apply {
                    isRemovalProtectionEnabled = value
                }
        }
        removalProtectionDisposable = NetNannyApi.UserApi.updateChildSettingRemovalProtection(childId, value)
            .subscribeOn(Schedulers.io())
            .doOnError {
                // Restore the previous value when the request fails
                inRealm {
                    lastRemovalProtection?.let { bool ->
                        where(UserSettings::class.java).equalTo("id", childId)
                            .findFirst()?.apply {
                                isRemovalProtectionEnabled = bool
                            }
                    }
                }
                GlobalStates.addEvent(SettingChangeError())
            }
            .doFinally {
                lastRemovalProtection = null
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({}, {})
    }

    /**
     * Same sequence as updateForceSafeSearch, applied to isBlockAndroidSettingsEnabled.
     */
    fun updateBlockAndroidSettings(childId: String, value: Boolean) {
        // Roll back the value of a request that is still pending
        lastBlockAndroidSettings?.let { bool ->
            inRealm {
                where(UserSettings::class.java).equalTo("id", childId)
                    .findFirst()?.apply {
                        isBlockAndroidSettingsEnabled = bool
                    }
            }
        }
        blockAndroidSettingsDisposable?.dispose()
        lastBlockAndroidSettings =
            Realm.getDefaultInstance().where(UserSettings::class.java).equalTo("id", childId)
                .findFirst()?.isBlockAndroidSettingsEnabled
        inRealmAsync {
            where(UserSettings::class.java).equalTo("id", childId)
                .findFirst()?.apply {
                    isBlockAndroidSettingsEnabled = value
                }
        }
        // The empty error consumer in subscribe keeps a failure, already handled in doOnError,
        // from reaching RxJava's global error handler.
        blockAndroidSettingsDisposable =
            NetNannyApi.UserApi.updateChildSettingBlockAndroidSettings(childId, value)
                .subscribeOn(Schedulers.io())
                .doOnError {
                    // Restore the previous value when the request fails
                    inRealm {
                        lastBlockAndroidSettings?.let { bool ->
                            where(UserSettings::class.java).equalTo("id", childId)
                                .findFirst()?.apply {
                                    isBlockAndroidSettingsEnabled = bool
                                }
                        }
                    }
                    GlobalStates.addEvent(SettingChangeError())
                }
                .doFinally {
                    lastBlockAndroidSettings = null
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({}, {})
    }

    /**
     * Same sequence as updateForceSafeSearch, applied to isMaskProfanityEnabled.
     */
    fun updateProfanityMask(childId: String, value: Boolean) {
        // Roll back the value of a request that is still pending
        lastProfanityMask?.let { bool ->
            inRealm {
                where(UserSettings::class.java).equalTo("id", childId)
                    .findFirst()?.apply {
                        isMaskProfanityEnabled = bool
                    }
            }
        }
        profanityMaskDisposable?.dispose()
        lastProfanityMask =
            Realm.getDefaultInstance().where(UserSettings::class.java).equalTo("id", childId)
                .findFirst()?.isMaskProfanityEnabled
        inRealmAsync {
            where(UserSettings::class.java).equalTo("id", childId)
                .findFirst()?.apply {
                    isMaskProfanityEnabled = value
                }
        }
        profanityMaskDisposable =
            NetNannyApi.UserApi.updateChildSettingProfanityMask(childId, value)
                .subscribeOn(Schedulers.io())
                .doOnError {
                    // Restore the previous value when the request fails
                    inRealm {
                        lastProfanityMask?.let { bool ->
                            where(UserSettings::class.java).equalTo("id", childId)
                                .findFirst()?.apply {
                                    isMaskProfanityEnabled = bool
                                }
                        }
                    }
                    GlobalStates.addEvent(SettingChangeError())
                }
                .doFinally {
                    lastProfanityMask = null
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({}, {})
    }

    fun addParentalMode(childId: String, modeId: String) {
        // Cancels any pending add or delete for this child, so only the newest mode request can
        // finish and trigger a refresh.
        modesDisposables[childId]?.dispose()
        val disposable = NetNannyApi.UserApi.addParentalMode(childId, modeId)
            .subscribeOn(Schedulers.io())
            .doOnError {
                // The server's error message is passed on with the event and may be null.
                GlobalStates.addEvent(ModeChangeError(it.message))
            }
            .doOnSuccess {
                // Nothing is changed locally; the new mode only shows up once this fetch returns
                // the child's current rule.
                ChildrenController.getForChildren(
                    listOf(childId),
                    listOf(Include.CHILD_STATUS, Include.CURRENT_RULE, Include.LATEST_ACCUMULATED_SCREEN_TIME)
                )
            }
            .subscribe({}, {})
        // Stored after subscribe, so the next call for this child can dispose it.
        modesDisposables[childId] = disposable
    }

    fun deleteParentalMode(childId: String) {
        // Shares the per-child slot with addParentalMode, so a delete cancels a pending add for
        // the same child and the other way round.
        modesDisposables[childId]?.dispose()
        val disposable = NetNannyApi.UserApi.deleteParentalMode(childId)
            .subscribeOn(Schedulers.io())
            .doOnError {
                GlobalStates.addEvent(ModeChangeError(it.message))
            }
            .doOnSuccess {
                // Asks for the same three includes as addParentalMode, so both actions refresh the
                // child's data in the same way.
                ChildrenController.getForChildren(
                    listOf(childId),
                    listOf(Include.CHILD_STATUS, Include.CURRENT_RULE, Include.LATEST_ACCUMULATED_SCREEN_TIME)
                )
            }
            .subscribe({}, {})
        modesDisposables[childId] = disposable
    }

}
