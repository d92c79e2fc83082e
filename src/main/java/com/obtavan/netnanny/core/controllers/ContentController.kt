/*
 * Fetches content-filter data (categories, custom categories, per-mode category and website
 * settings, activity feed items) from NetNannyApi.ContentApi and writes it into Realm. Setting
 * changes are optimistic: the local Realm row is changed first, the previous value is kept in
 * memory, and the server request is sent afterwards; on error the previous value is written back
 * and an error event is posted to GlobalStates. Pending change requests are tracked as
 * disposables, so a newer change cancels the older one, and the disposal runs doFinally, which
 * clears the stored previous value before the new one is recorded. logout resets every piece of
 * this shared in-memory state.
 */
package com.obtavan.netnanny.core.controllers

import com.obtavan.netnanny.api.NetNannyApi
import com.obtavan.netnanny.api.model.GetCategorySettingsResponse
import com.obtavan.netnanny.core.GlobalStates
import com.obtavan.netnanny.core.addIfAbsent
import com.obtavan.netnanny.core.inRealm
import com.obtavan.netnanny.core.inRealmAsync
import com.obtavan.netnanny.core.saveListAsyncInRealm
import com.obtavan.netnanny.core.model.Category
import com.obtavan.netnanny.core.model.CategorySetting
import com.obtavan.netnanny.core.model.ContentAction
import com.obtavan.netnanny.core.model.CustomCategory
import com.obtavan.netnanny.core.model.DevicePlatform
import com.obtavan.netnanny.core.model.FeedItem
import com.obtavan.netnanny.core.model.FeedType
import com.obtavan.netnanny.core.model.PackageInfo
import com.obtavan.netnanny.core.model.User
import com.obtavan.netnanny.core.model.WebsiteSetting
import com.obtavan.netnanny.core.model.fromApi
import com.obtavan.netnanny.core.model.obtainPackageId
import com.obtavan.netnanny.core.model.packageId
import com.obtavan.netnanny.core.model.toDevicePlatform
import com.obtavan.netnanny.events.ApiError
import com.obtavan.netnanny.events.CategorySettingChangeError
import com.obtavan.netnanny.events.WebsiteSettingChangeError
import com.obtavan.netnanny.system.ContextAware
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import io.realm.RealmList

object ContentController : ContextAware() {
    /**
     * Set only after a successful categories fetch; while true, getCategories returns at once, so
     * no new request is made until logout resets it.
     */
    private var isCategoriesReceived = false
    private var websiteSettingDisposable: Disposable? = null
    /**
     * Keyed by the modeId + categoryId string built in updateCategorySetting, holding at most one
     * pending request per category in each mode.
     */
    private val categorySettingDisposables: MutableMap<String, Disposable?> = mutableMapOf()
    // Previous values kept to restore the local state if the server request fails
    private var lastWebsiteSetting: WebsiteSetting? = null
    /**
     * Same key as categorySettingDisposables; the value is the action string read before the
     * optimistic write, or null when no settingId was given or no row matched it.
     */
    private val lastCategorySetting = mutableMapOf<String, String?>()

    /**
     * The fetched list replaces every stored Category row inside one async transaction, so the
     * table mirrors the latest response.
     */
    fun getCategories() {
        if(isCategoriesReceived) return
        NetNannyApi.ContentApi
                .getCategories()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map {
                    it.categories?.map { it.fromApi() }
                }
                .doOnSuccess { categories ->
                    categories?.let { list ->
                        Realm.getDefaultInstance().use { realm ->
                            realm.executeTransactionAsync { transactionRealm ->
                                transactionRealm.where(Category::class.java).findAll().deleteAllFromRealm()
                                // Deleting before inserting drops categories the server no longer
                                // returns; both steps share one transaction, so no empty table is
                                // ever committed.
                                list.forEach { transactionRealm.insertOrUpdate(it) }
                            }
                        }
                    }
                }
                .doOnSuccess { isCategoriesReceived = true }
                .subscribe()
    }

    /**
     * With no observeOn, the Realm write in doOnSuccess is started from the io thread; the fetched
     * settings become the child's whole categorySettings list.
     */
    fun getCategorySetting(childId: String, modeId: String) {
        NetNannyApi.ContentApi
                .getCategorySettings(modeId)
                .subscribeOn(Schedulers.io())
                .map {
                    it.categorySettings?.map { it.fromApi() }
                }
                .doOnSuccess { categorySettings ->
                    inRealm {
                        // copyToRealmOrUpdate matches rows by primary key, so refetching updates
                        // existing settings instead of duplicating them, and it returns managed
                        // objects that can be linked from User.
                        val savedSettings = it.copyToRealmOrUpdate(categorySettings!!)
                        val settings = RealmList<CategorySetting>()
                        settings.addAll(savedSettings)

                        // With no User matching childId, the settings are still saved but linked
                        // to nobody.
                        val user = it.where(User::class.java).equalTo("id", childId).findFirst()
                        user?.categorySettings = settings
                    }
                }
                .subscribe()
    }

    /**
     * Same replace-all pattern as getCategories, for CustomCategory rows of the parent's group; a
     * null groupId is sent as an empty string.
     */
    fun getCustomCategories() {
        NetNannyApi.ContentApi
                .getCustomCategories(ParentController.groupId ?: "")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map {
                    it.categories?.map { it.fromApi() }
                }
                .doOnSuccess { categories ->
                    categories?.let { list ->
                        Realm.getDefaultInstance().use { realm ->
                            realm.executeTransactionAsync { transactionRealm ->
                                transactionRealm.where(CustomCategory::class.java).findAll().deleteAllFromRealm()
                                list.forEach { transactionRealm.insertOrUpdate(it) }
                            }
                        }
                    }
                }
                .subscribe()
    }

    /**
     * Mirrors getCategorySetting, replacing the child's websiteSettings list with the fetched
     * settings.
     */
    fun getWebsiteSetting(childId: String, modeId: String) {
        NetNannyApi.ContentApi
                .getWebsiteSettings(modeId)
                .subscribeOn(Schedulers.io())
                .map {
                    it.websiteSettings?.map { it.fromApi() }
                }
                .doOnSuccess { websiteSettings ->
                    inRealm {
                        val savedSettings = it.copyToRealmOrUpdate(websiteSettings!!)
                        val settings = RealmList<WebsiteSetting>()
                        settings.addAll(savedSettings)

                        val user = it.where(User::class.java).equalTo("id", childId).findFirst()
                        user?.websiteSettings = settings
                    }
                }
                .subscribe()
    }

    fun updateCategorySetting(userId: String, modeId: String, categoryId: String, settingId: String?, action: ContentAction) {
        // The key joins mode and category, e.g. modeId "m1" and categoryId "42" give "m142".
        fun getId(): String = modeId + categoryId

        // An entry here means an earlier request for this key has not finished, because doFinally
        // removes it; the row whose id equals categoryId gets the new action before that request
        // is disposed below.
        lastCategorySetting[getId()]?.let {
            inRealm {
                val categorySetting = it.where(CategorySetting::class.java)
                        .equalTo("id", categoryId)
                        .findFirst()
                categorySetting?.action = action.string
            }
        }
        // Disposal runs the old request's doFinally, which removes this key from
        // lastCategorySetting, so it must happen before the new snapshot is stored on the next
        // line.
        categorySettingDisposables[getId()]?.dispose()

        // Read before the optimistic write below, so it holds the old action; a null settingId
        // stores a null value.
        lastCategorySetting[getId()] = settingId?.let {
            Realm.getDefaultInstance().where(CategorySetting::class.java).equalTo("id", settingId).findFirst()?.action
        }

        settingId?.let {
            inRealm {
                val categorySetting = it.where(CategorySetting::class.java)
                        .equalTo("id", settingId)
                        .findFirst()
                categorySetting?.action = action.string
            }
        }

        // INACTIVE deletes the setting on the server, sending "0" when there is no settingId; any
        // other action is sent as an update for the category.
        categorySettingDisposables[getId()] = (if (action == ContentAction.INACTIVE) {
            NetNannyApi.ContentApi.deleteCategorySetting(modeId, settingId ?: "0")
        } else {
            NetNannyApi.ContentApi.updateCategorySetting(modeId, categoryId, action.string)
        })
                .subscribeOn(Schedulers.io())
                .doOnError {
                    // Rollback needs a settingId and a remembered action; it writes the old action
                    // back onto that row.
                    settingId?.let {
                        inRealm {
                            lastCategorySetting[getId()]?.let { lastAction ->
                                val categorySetting = it.where(CategorySetting::class.java)
                                        .equalTo("id", settingId)
                                        .findFirst()
                                categorySetting?.action = lastAction
                            }
                        }
                    }
                    // Posted on every failure, including when nothing could be rolled back.
                    GlobalStates.addEvent(CategorySettingChangeError())
                }
                .doOnSuccess { response ->
                    inRealmAsync { realm ->
                        when(response) {
                            is GetCategorySettingsResponse -> {
                                // Only the first returned setting is stored. The setting is added
                                // to the user's list unless that list already references it.
                                response.categorySettings?.get(0)?.let { it.fromApi() }?.let { categorySetting ->
                                    val user = realm.where(User::class.java).equalTo("id", userId).findFirst()
                                    user?.categorySettings?.addIfAbsent(realm.copyToRealmOrUpdate(categorySetting))
                                }
                            }
                            else -> {
                                // Any response other than GetCategorySettingsResponse is treated
                                // as a completed delete, so the local row for settingId is
                                // removed.
                                settingId?.let {
                                    Realm.getDefaultInstance().where(CategorySetting::class.java)
                                            .equalTo("id", it)
                                            .findFirst()
                                            ?.deleteFromRealm()
                                }
                            }
                        }
                    }
                }
                .doFinally {
                    // Runs on success, error or disposal, so a snapshot only lives while its
                    // request is pending.
                    lastCategorySetting.remove(getId())
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({}, {})
    }

    /**
     * Same optimistic scheme for website settings, but the snapshot is a detached copy of the
     * whole object, restored by saving it again and linking it to the user. A null settingId means
     * a new domain: nothing is written locally up front and an add request is sent instead.
     */
    fun updateOrAddWebsiteSetting(userId: String, modeId: String, settingId: String?, topLevelDomain: String, action: String) {
        // A remaining snapshot means the previous request is still pending; saving its pre-change
        // copy undoes that earlier optimistic edit before the request is cancelled.
        lastWebsiteSetting?.let { websiteSetting ->
            inRealm { realm ->
                val user = realm.where(User::class.java).equalTo("id", userId).findFirst()
                user?.websiteSettings?.addIfAbsent(realm.copyToRealmOrUpdate(websiteSetting))
            }
        }

        // One disposable for all website settings, so any new change cancels the previous one even
        // for another domain or user; the disposal's doFinally nulls lastWebsiteSetting before the
        // new snapshot is taken.
        websiteSettingDisposable?.dispose()

        // copyFromRealm detaches the object, so the snapshot keeps the old values after the
        // managed row is overwritten below.
        lastWebsiteSetting = settingId?.let {
            Realm.getDefaultInstance().where(WebsiteSetting::class.java).equalTo("id", settingId).findFirst()?.let {
                Realm.getDefaultInstance().copyFromRealm(it)
            }
        }

        settingId?.let {
            WebsiteSetting().apply {
                id = settingId
                this.topLevelDomain = topLevelDomain
                this.action = action
                isCustomizable = false
                mask = true
                this.modeId = modeId
                log = true
            }.let { websiteSetting ->
                inRealm { realm ->
                    val user = realm.where(User::class.java).equalTo("id", userId).findFirst()
                    user?.websiteSettings?.addIfAbsent(realm.copyToRealmOrUpdate(websiteSetting))
                }
            }
        }

        // A null settingId means the domain is new and is added; otherwise the existing setting is
        // updated.
        websiteSettingDisposable = (if (settingId == null) {
            NetNannyApi.ContentApi.addWebsiteSetting(modeId, topLevelDomain, action)
        } else {
            NetNannyApi.ContentApi.updateWebsiteSetting(modeId, settingId, topLevelDomain, action)
        })
                .subscribeOn(Schedulers.io())
                .doOnError { error ->
                    settingId?.let {
                        inRealm { realm ->
                            lastWebsiteSetting?.let { websiteSetting ->
                                val user = realm.where(User::class.java).equalTo("id", userId).findFirst()
                                user?.websiteSettings?.addIfAbsent(realm.copyToRealmOrUpdate(websiteSetting))
                            }
                        }
                    }
                    // Only an ApiError carries its message into the event; any other error gives a
                    // null message.
                    GlobalStates.addEvent(WebsiteSettingChangeError((error as? ApiError)?.message))
                }
                .doOnSuccess { response ->
                    inRealmAsync { realm ->
                        response.websiteSettings?.get(0)?.let { it.fromApi() }?.let { websiteSetting ->
                            val user = realm.where(User::class.java).equalTo("id", userId).findFirst()
                            user?.websiteSettings?.addIfAbsent(realm.copyToRealmOrUpdate(websiteSetting))
                        }
                    }
                }
                .doFinally {
                    // Clearing after the request ends keeps the next call from restoring a
                    // snapshot of a change that already finished.
                    lastWebsiteSetting = null
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({}, {})
    }

    /**
     * Nothing runs until the caller subscribes; then the first-alert event, the app-info lookup
     * and the Realm save happen as side effects of a successful load.
     */
    fun getFeeds(date: Long, forward: Boolean): Single<List<FeedItem>> = NetNannyApi.ContentApi
            .getFeedItems(ParentController.groupId ?: "", date, forward)
            .subscribeOn(Schedulers.io())
            .map {
                it.feedItems
            }
            .map {
                // Items whose itemType matches no FeedType string are dropped, e.g. an unknown
                // type "x".
                it.filter { FeedType.values().map { it.string }.contains(it.itemType) }
            }
            .doOnSuccess {
                // Checked on the raw API items before conversion, so a block or alert item that
                // later fails fromApi still counts.
                val isAlertFeedReceived = it.any { it.itemType == FeedType.BLOCK.string || it.itemType == FeedType.ALERT.string }
                if (isAlertFeedReceived) {
                    DataCollectionController.sendEventWhenFirst(DataCollectionController.Event.FIRST_BLOCK_ALERT)
                }
            }
            .map {
                // An item whose conversion throws is skipped instead of failing the whole list.
                it.mapNotNull { item ->
                    try {
                        item.fromApi()
                    } catch (e: Exception) { null }
                }
            }
            .doOnSuccess { obtainFeedApplicationsInfo(it) }
            .doOnSuccess { it.saveListAsyncInRealm() }

    // Requests application info for the feed packages that aren't stored locally yet
    fun obtainFeedApplicationsInfo(feedItems: List<FeedItem>) {
        (feedItems.filter { it.itemType == FeedType.APPLICATION_USAGE.string }
                .flatMap { it.applications ?: emptyList() }
                .map { it.packageId() to it.platform?.toDevicePlatform() }
                .toMap() +
                feedItems
                        .filter { it.itemType == FeedType.INSTALL.string }
                        .map { obtainPackageId(DevicePlatform.ANDROID.string, it.packageOrBundleId, null) to DevicePlatform.ANDROID }
                        .toMap())
                .run {
                    // The stored PackageInfo rows split into two lists: all android ids and all
                    // ios ids.
                    val knownPackages = Realm.getDefaultInstance().use { realm ->
                        realm.where(PackageInfo::class.java).findAll().map { it.android to it.ios }.unzip()
                    }
                    // Yields (unknown Android ids, unknown iOS ids), with null keys dropped.
                    // Example: {"a" to ANDROID, "b" to IOS, "c" to null} with known android ["a"]
                    // gives ([], ["b"]); "c" has no platform and lands in neither list.
                    filter { it.key !in knownPackages.first }
                            .filter { it.value == DevicePlatform.ANDROID }.keys.filterNotNull() to
                            filter { it.key !in knownPackages.second }
                                    .filter { it.value == DevicePlatform.IOS }.keys.filterNotNull()
                }
                .let {
                    // No request is sent when both lists are empty.
                    if (it.first.isNotEmpty() || it.second.isNotEmpty()) ApplicationController.getApplicationInfo(it.first, it.second)
                }
    }

    /**
     * Resets all shared state for the next session: categories are fetched again, pending changes
     * are disposed so their rollbacks no longer run, and the stored snapshots are dropped.
     */
    fun logout() {
        isCategoriesReceived = false

        categorySettingDisposables.entries.forEach {
            it.value?.dispose()
        }
        categorySettingDisposables.clear()

        websiteSettingDisposable?.dispose()
        websiteSettingDisposable = null
        lastWebsiteSetting = null
        lastCategorySetting.clear()
    }
}
