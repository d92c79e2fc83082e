/*
 * Fetches application, device-application and social-media data for a child from the API and
 * stores it in Realm, attaching the results to the matching User record. Update methods first
 * write the new action into the local Realm row, remember the earlier action in a map, then send
 * the request; on failure they write the remembered action back and post an error event through
 * GlobalStates. Each pending update request is kept in a disposable map keyed by mode id plus
 * application id, or by user id plus application name, so a newer change to the same key disposes
 * the older request. logout disposes these requests and clears the remembered actions; network
 * work is subscribed on the io scheduler and failures are logged.
 */
package com.obtavan.netnanny.core.controllers

import com.obtavan.netnanny.api.NetNannyApi
import com.obtavan.netnanny.core.GlobalStates
import com.obtavan.netnanny.core.addIfAbsent
import com.obtavan.netnanny.core.inRealm
import com.obtavan.netnanny.core.inRealmAsync
import com.obtavan.netnanny.core.model.ApplicationSetting
import com.obtavan.netnanny.core.model.BlockableApplication
import com.obtavan.netnanny.core.model.ContentAction
import com.obtavan.netnanny.core.model.DeviceApplication
import com.obtavan.netnanny.core.model.DevicePlatform
import com.obtavan.netnanny.core.model.SocialMediaSetting
import com.obtavan.netnanny.core.model.User
import com.obtavan.netnanny.core.model.fromApi
import com.obtavan.netnanny.core.model.obtainPackageId
import com.obtavan.netnanny.core.saveListAsyncInRealm
import com.obtavan.netnanny.events.ApplicationSettingChangeError
import com.obtavan.netnanny.events.SocialMediaSettingChangeError
import com.obtavan.netnanny.utils.logging.Logger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import io.realm.RealmList

object ApplicationController {

    /**
     * In-flight application-setting requests keyed by modeId + applicationId, so a repeated change
     * to the same pair, or logout, can dispose the earlier request.
     */
    private val applicationSettingDisposables = mutableMapOf<String, Disposable?>()
    /**
     * Shared by both social-media update methods: each disposes the pending bulk request before
     * starting, so a bulk response cannot land after a later change.
     */
    private var allSocialMediaDisposable: Disposable? = null
    private val socialMediaSettingDisposables = mutableMapOf<String, Disposable?>()
    /**
     * Action held before an optimistic social-media write, keyed by userId + applicationName; the
     * error handler writes it back, and doFinally removes it once the request ends.
     */
    private val lastSocialMediaSettings = mutableMapOf<String, String?>()
    /**
     * Action held before an optimistic application-setting write, keyed by modeId + applicationId;
     * used for rollback on error and removed in doFinally.
     */
    private val lastApplicationSettings = mutableMapOf<String, String?>()

    /**
     * Each id list is split into batches of five with one request per batch, Android ids in the
     * first argument and iOS ids in the second; for example 12 Android ids give three requests of
     * 5, 5 and 2. An empty list sends nothing, and no disposable is kept, so these requests cannot
     * be cancelled.
     */
    fun getApplicationInfo(androidIds: List<String>, iosIds: List<String>) {
        androidIds.chunked(5).forEach { items ->
            NetNannyApi.ApplicationsApi.getApplicationInfo(items, listOf()).subscribeOn(Schedulers.io())
                .map {
                    // Converted DTOs are stored through saveListAsyncInRealm; a failed batch is
                    // only logged and does not stop the others.
                    it.data.map { dto ->
                        dto.fromApi()
                    }
                }
                .doOnSuccess { it.saveListAsyncInRealm() }
                .subscribe({}, { Logger.logError(it.message.orEmpty()) })
        }
        iosIds.chunked(5).forEach { items ->
            NetNannyApi.ApplicationsApi.getApplicationInfo(listOf(), items).subscribeOn(Schedulers.io())
                .map {
                    it.data.map { dto ->
                        dto.fromApi()
                    }
                }
                .doOnSuccess { it.saveListAsyncInRealm() }
                .subscribe({}, { Logger.logError(it.message.orEmpty()) })
        }
    }

    /**
     * Loads the settings of one mode, converts them with the child id and replaces the child's
     * applicationSettings list with the stored copies, so settings absent from the response drop
     * out of that list while their rows stay in Realm.
     */
    fun getApplicationSetting(childId: String, modeId: String) {
        NetNannyApi.ApplicationsApi.getApplicationSettings(modeId)
            .subscribeOn(Schedulers.io())
            .map {
                it.applicationSettings?.map { item -> item.fromApi(childId) }
            }
            .doOnSuccess {
                inRealm { realm ->
                    val results = realm.copyToRealmOrUpdate(it!!)
                    val list = RealmList<ApplicationSetting>()
                    list.addAll(results)
                    // When no User has this id, the settings are still stored but linked to
                    // nothing.
                    realm.where(User::class.java).equalTo("id", childId).findFirst()?.apply {
                        applicationSettings = list
                    }
                }
            }
            .subscribe({}, { Logger.logError(it.message.orEmpty()) })
    }

    /**
     * Both platform requests run in parallel and merge emits each response as it arrives, in no
     * fixed order, tagged with the platform it was requested for; each one is handled on its own.
     */
    fun getApplications(childId: String) {
        io.reactivex.Single.merge(
            NetNannyApi.ApplicationsApi.getBlockableApplications(childId, DevicePlatform.ANDROID.string).subscribeOn(Schedulers.io())
                .map { DevicePlatform.ANDROID.string to it },
            NetNannyApi.ApplicationsApi.getBlockableApplications(childId, DevicePlatform.IOS.string).subscribeOn(Schedulers.io())
                .map { DevicePlatform.IOS.string to it }
        )
            .subscribeOn(Schedulers.io())
            .map { (platform, response) ->
                platform to response.applications?.map { item -> item.fromApi() }
            }
            .doOnNext { (platform, items) ->
                inRealmAsync {
                    // Associated applications of every item are stored too, before the item list
                    // itself is written.
                    items?.forEach { application ->
                        application.associatedApplications?.let { associated -> it.copyToRealmOrUpdate(associated) }
                    }
                    // A null list from the response is stored as empty, which then gives the user
                    // an empty list for that platform.
                    val results = it.copyToRealmOrUpdate(items.orEmpty())
                    // The platform is the one the response was requested for, so an empty
                    // response clears that platform's list.
                    if (platform == DevicePlatform.ANDROID.string) {
                        it.where(User::class.java).equalTo("id", childId).findFirst()?.apply {
                            val list = RealmList<BlockableApplication>()
                            list.addAll(results)
                            androidBlockableApplications = list
                        }
                        // Catalog info is then requested for the stored Android applications;
                        // items whose obtainPackageId returns null are skipped, and
                        // getApplicationInfo batches the rest by five.
                        getApplicationInfo(results.mapNotNull { it.obtainPackageId() }, listOf())
                    } else {
                        it.where(User::class.java).equalTo("id", childId).findFirst()?.apply {
                            val list = RealmList<BlockableApplication>()
                            list.addAll(results)
                            iosBlockableApplications = list
                        }
                        // Same as the Android branch, but the ids go in the iOS argument.
                        getApplicationInfo(listOf(), results.mapNotNull { it.obtainPackageId() })
                    }
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({}, { Logger.logError(it.message.orEmpty()) })
    }

    /**
     * One request per device id, merged so each response is handled as it arrives; an empty id
     * list makes merge complete at once with no Realm writes.
     */
    fun getDeviceApplications(deviceIds: List<String>) {
        deviceIds.map { id ->
            NetNannyApi.ApplicationsApi.getDeviceApplications(id).subscribeOn(Schedulers.io()).map { id to it }
        }.let { singles ->
            io.reactivex.Single.merge(singles)
        }
            .subscribeOn(Schedulers.io())
            .map { (deviceId, response) ->
                deviceId to response.deviceApplications?.map { item -> item.fromApi() }
            }
            .doOnNext { (deviceId, items) ->
                inRealmAsync {
                    // Each response belongs to one device, the one whose id was requested.
                    // Old rows for the device are removed first so apps no longer reported do not
                    // stay.
                    it.where(DeviceApplication::class.java).equalTo("deviceId", deviceId)
                        .findAll().deleteAllFromRealm()
                    // A null list stores nothing, so after the delete above the device is left
                    // with no application rows.
                    it.copyToRealmOrUpdate(items.orEmpty())
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({}, { Logger.logError(it.message.orEmpty()) })
    }

    /**
     * Protected entries are stored with the flag true and unsupported ones with false, and entries
     * whose appName is "Facebook" are dropped from both; the two lists then replace the child's
     * socialApplicationSettings and socialServicesSettings.
     */
    fun getSocialMediaSetting(childId: String) {
        NetNannyApi.ApplicationsApi.getSocialMediaSettings(childId).subscribeOn(Schedulers.io())
            .doOnSuccess { response ->
                inRealm {
                    val list = RealmList<SocialMediaSetting>()
                    list.addAll(it.copyToRealmOrUpdate(response.protectedSocialMediaSettings.orEmpty().filter { it.appName != "Facebook" }.map {
                        it.fromApi(childId, true)
                    }))
                    val socialList = RealmList<SocialMediaSetting>()
                    socialList.addAll(it.copyToRealmOrUpdate(response.unsupportedSocialMediaSettings.orEmpty().filter { it.appName != "Facebook" }.map {
                        it.fromApi(childId, false)
                    }))
                    it.where(User::class.java).equalTo("id", childId).findFirst()?.apply {
                        socialApplicationSettings = list
                    }
                    it.where(User::class.java).equalTo("id", childId).findFirst()?.apply {
                        socialServicesSettings = socialList
                    }
                }
            }
            .doOnError {
                // Errors are logged here; the empty error consumer below only keeps the failure
                // from reaching RxJava as an unhandled error.
                Logger.logError(it.message.orEmpty())
            }
            .subscribe({}, {})
    }

    /**
     * value true means block and isForAll picks all social media or only unsupported ones; for
     * example isForAll false with value true calls blockUnsupportedSocialMedia. The response is
     * written to Realm the same way getSocialMediaSetting writes it.
     */
    fun updateAllSocialMediaSettings(childId: String, isForAll: Boolean, value: Boolean) {
        allSocialMediaDisposable?.dispose()
        allSocialMediaDisposable = when {
            isForAll && !value -> NetNannyApi.ApplicationsApi.allowAllSocialMedia(childId)
            isForAll && value -> NetNannyApi.ApplicationsApi.blockAllSocialMedia(childId)
            !isForAll && !value -> NetNannyApi.ApplicationsApi.allowUnsupportedSocialMedia(childId)
            else -> NetNannyApi.ApplicationsApi.blockUnsupportedSocialMedia(childId)
        }
            .subscribeOn(Schedulers.io())
            .doOnSuccess { response ->
                inRealm {
                    // Old rows of a kind are deleted only when the response carries a non-empty
                    // list of that kind; with an empty or null list the rows stay, yet the user's
                    // list below is still set to empty.
                    if (response.protectedSocialMediaSettings?.isNotEmpty() == true) {
                        it.where(SocialMediaSetting::class.java).equalTo("userId", childId)
                            .equalTo("isApplication", true)
                            .findAll().deleteAllFromRealm()
                    }
                    if (response.unsupportedSocialMediaSettings?.isNotEmpty() == true) {
                        it.where(SocialMediaSetting::class.java).equalTo("userId", childId)
                            .equalTo("isApplication", false)
                            .findAll().deleteAllFromRealm()
                    }
                    val list = RealmList<SocialMediaSetting>()
                    list.addAll(it.copyToRealmOrUpdate(response.protectedSocialMediaSettings.orEmpty().filter { it.appName != "Facebook" }.map {
                        it.fromApi(childId, true)
                    }))
                    val socialList = RealmList<SocialMediaSetting>()
                    socialList.addAll(it.copyToRealmOrUpdate(response.unsupportedSocialMediaSettings.orEmpty().filter { it.appName != "Facebook" }.map {
                        it.fromApi(childId, false)
                    }))
                    it.where(User::class.java).equalTo("id", childId).findFirst()?.apply {
                        socialApplicationSettings = list
                    }
                    it.where(User::class.java).equalTo("id", childId).findFirst()?.apply {
                        socialServicesSettings = socialList
                    }
                }
            }
            .doOnError {
                Logger.logError(it.message.orEmpty())
            }
            .subscribe({}, {})
    }


    /**
     * Analytics events are sent before anything else: sendEventWhenFirst for block actions, then a
     * button event whose name depends on fromFeed, carrying the action and applicationId.
     */
    fun updateApplicationSetting(userId: String, modeId: String, applicationId: String, settingId: String?, action: ContentAction, fromFeed: Boolean) {
        if (action == ContentAction.BLOCK) {
            DataCollectionController.sendEventWhenFirst(DataCollectionController.Event.FIRST_BLOCK_APP)
        }
        DataCollectionController.sendEvent(
            if (fromFeed) DataCollectionController.Event.BUTTON_APPS_BLOCK_FEED else DataCollectionController.Event.BUTTON_APP_SETTINGS_BLOCK_ALLOW,
            DataCollectionController.Property("action", action.string),
            DataCollectionController.Property("applicationId", applicationId)
        )
        // Key for both maps, e.g. modeId "m1" and applicationId "a9" give "m1a9".
        val modeApp = modeId + applicationId
        // A non-null entry means an earlier request for this pair has not reached doFinally yet;
        // the row is set to the new action in that case before that request is disposed.
        if (lastApplicationSettings[modeApp] != null) {
            inRealm {
                it.where(ApplicationSetting::class.java).equalTo("id", settingId.orEmpty()).findFirst()?.apply {
                    this.action = action.string
                }
            }
        }
        // Disposing the earlier request runs its doFinally, which removes its map entry before the
        // new one is written on the next line.
        applicationSettingDisposables[modeApp]?.dispose()
        // Holds the row's current action for rollback; a null settingId, or no matching row,
        // leaves null here, so a failure restores nothing.
        lastApplicationSettings[modeApp] = settingId?.let { Realm.getDefaultInstance().where(ApplicationSetting::class.java).equalTo("id", it).findFirst()?.action }
        // Optimistic write: the local row shows the new action before the server answers.
        settingId?.let {
            inRealm {
                it.where(ApplicationSetting::class.java).equalTo("id", settingId).findFirst()?.apply {
                    this.action = action.string
                }
            }
        }
        // The map entry is read again when the error arrives, so the rollback uses whatever value
        // is stored for the key at that moment.
        val disposable = NetNannyApi.ApplicationsApi.updateApplicationSetting(modeId, applicationId, action.string).subscribeOn(Schedulers.io())
            .doOnError {
                settingId?.let {
                    inRealm {
                        lastApplicationSettings[modeId + applicationId]?.let { lastAction ->
                            it.where(ApplicationSetting::class.java).equalTo("id", settingId).findFirst()?.apply {
                                this.action = lastAction
                            }
                        }
                    }
                }
                // The error event is posted even when settingId is null and nothing was rolled
                // back.
                GlobalStates.addEvent(ApplicationSettingChangeError())
            }
            .doOnSuccess { response ->
                inRealmAsync {
                    (response.applicationSettings?.get(0) ?: return@inRealmAsync).fromApi(userId)?.let { setting ->
                        it.where(User::class.java).equalTo("id", userId).findFirst()?.apply {
                            // The first setting in the response is stored and passed to
                            // addIfAbsent on the user's applicationSettings, which covers the case
                            // where settingId was null and no local row existed yet.
                            applicationSettings?.addIfAbsent(it.copyToRealmOrUpdate(setting))
                        }
                    }
                }
            }
            .doFinally { lastApplicationSettings.remove(modeId + applicationId) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({}, {})
        // Kept so the next change to the same pair, or logout, can dispose this request.
        applicationSettingDisposables[modeId + applicationId] = disposable
    }

    /**
     * A setting's id is userId + applicationName, e.g. "u1" and "Chat" give "u1Chat", which is
     * also the key for both social-media maps.
     */
    fun updateSocialMediaSetting(userId: String, applicationName: String, action: ContentAction) {
        // The pending bulk request is disposed first so its response cannot overwrite this single
        // change.
        allSocialMediaDisposable?.dispose()
        if (lastSocialMediaSettings[userId + applicationName] != null) {
            inRealm {
                it.where(SocialMediaSetting::class.java).equalTo("id", userId + applicationName).findFirst()?.apply {
                    this.appAction = action.string
                }
            }
        }
        socialMediaSettingDisposables[userId + applicationName]?.dispose()
        // Holds the current appAction for rollback; a missing row leaves null, so a failure
        // restores nothing.
        lastSocialMediaSettings[userId + applicationName] = Realm.getDefaultInstance().where(SocialMediaSetting::class.java)
            .equalTo("id", userId + applicationName)
            .findFirst()
            ?.appAction
        // Optimistic write: the row takes the new action before the request is sent.
        inRealm {
            it.where(SocialMediaSetting::class.java).equalTo("id", userId + applicationName).findFirst()?.apply {
                this.appAction = action.string
            }
        }
        val disposable = NetNannyApi.ApplicationsApi.updateSocialMediaSetting(userId, applicationName, action.string).subscribeOn(Schedulers.io())
            .doOnError {
                inRealm {
                    lastSocialMediaSettings[userId + applicationName]?.let { lastAction ->
                        it.where(SocialMediaSetting::class.java).equalTo("id", userId + applicationName).findFirst()?.apply {
                            this.appAction = lastAction
                        }
                    }
                }
                // The error event is posted after the rollback, whether or not a remembered action
                // existed.
                GlobalStates.addEvent(SocialMediaSettingChangeError())
            }
            .doFinally { lastSocialMediaSettings.remove(userId + applicationName) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({}, {})
        // Kept so a later change to the same user and application, or logout, can dispose this
        // request.
        socialMediaSettingDisposables[userId + applicationName] = disposable
    }

    /**
     * Disposes every pending per-application social-media request, then clears both social-media
     * maps so no stale rollback value remains.
     */
    private fun stopSocialMediaChanging() {
        socialMediaSettingDisposables.entries.forEach { entry ->
            entry.value?.dispose()
        }
        socialMediaSettingDisposables.clear()
        lastSocialMediaSettings.clear()
    }

    /**
     * Cancels all pending per-key update requests and drops the remembered actions; disposing runs
     * each request's doFinally before the maps are cleared.
     */
    fun logout() {
        stopSocialMediaChanging()
        applicationSettingDisposables.entries.forEach { entry ->
            entry.value?.dispose()
        }
        applicationSettingDisposables.clear()
        lastApplicationSettings.clear()
    }
}
