/*
 * Applies pushed PublishEvent messages to the local Realm database and, for some events, asks
 * ChildrenController or ParentController to fetch fresh data. Events enter through
 * publishesSubject, and the subscription made when the object initializes hands each one to
 * handlePublish on the Android main thread, which sends it to one handler by subtype. Most
 * handlers open an inRealmAsync block, find the affected User, device or setting by id, and
 * replace or upsert the stored values. The list handlers for category, application and website
 * settings merge by id: stored items the event does not mention are kept, and the event's items
 * are added after them.
 */
package com.obtavan.netnanny.core.controllers

import com.obtavan.netnanny.core.GlobalStates
import com.obtavan.netnanny.core.inRealm
import com.obtavan.netnanny.core.inRealmAsync
import com.obtavan.netnanny.core.model.AccessRequest
import com.obtavan.netnanny.core.model.ApplicationSetting
import com.obtavan.netnanny.core.model.CategorySetting
import com.obtavan.netnanny.core.model.CustomCategory
import com.obtavan.netnanny.core.model.HistoryLocation
import com.obtavan.netnanny.core.model.Include
import com.obtavan.netnanny.core.model.NamedLocation
import com.obtavan.netnanny.core.model.Parent
import com.obtavan.netnanny.core.model.PublishEvent
import com.obtavan.netnanny.core.model.RuleReason
import com.obtavan.netnanny.core.model.SocialMediaSetting
import com.obtavan.netnanny.core.model.User
import com.obtavan.netnanny.core.model.UserCurrentRule
import com.obtavan.netnanny.core.model.UserDevice
import com.obtavan.netnanny.core.model.UserStatus
import com.obtavan.netnanny.core.model.UserTimeBlock
import com.obtavan.netnanny.core.model.WebsiteSetting
import com.obtavan.netnanny.core.model.todayScreenTimeLimit
import com.obtavan.netnanny.events.NewFeedEvent
import com.obtavan.netnanny.events.ReloadHistoryLocationsEvent
import com.obtavan.netnanny.utils.delay

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.realm.Realm
import io.realm.RealmList

object PublishesController {
    /**
     * Reading this property first initializes the object and runs init, so the subscription exists
     * before any onNext call. A PublishSubject only delivers events emitted after subscribing, so
     * nothing sent to it is buffered for later subscribers.
     */
    val publishesSubject = PublishSubject.create<PublishEvent>()

    init {
        // observeOn moves delivery to the main thread whichever thread calls onNext, so handlers
        // run one at a time in emission order.
        publishesSubject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                handlePublish(it)
            }
    }

    /**
     * Calling this has no effect beyond forcing the object, and with it the init subscription, to
     * be created.
     */
    fun start() {}

    private fun handlePublish(event: PublishEvent) {
        // Each listed subtype maps to exactly one handler; a subtype not listed here is ignored.
        when (event) {
            is PublishEvent.ScheduleChangedEvent -> handleScheduleChanged(event)
            is PublishEvent.SettingsChangedEvent -> handleSettingsChanged(event)
            is PublishEvent.CategorySettingsChangedEvent -> handleCategorySettingsChanged(event)
            is PublishEvent.ApplicationSettingsChangedEvent -> handleApplicationSettingsChanged(
                event,
            )
            is PublishEvent.WebsiteSettingsAddedEvent -> handleWebsiteSettingsAdded(event)
            is PublishEvent.WebsiteSettingsDeletedEvent -> handleWebsiteSettingsDeleted(event)
            is PublishEvent.CustomCategoryAddedEvent -> handleCustomCategoryAdded(event)
            is PublishEvent.CustomCategoryDeletedEvent -> handleCustomCategoryDeleted(event)
            is PublishEvent.CustomCategoryUpdatedEvent -> handleCustomCategoryUpdated(event)
            is PublishEvent.ParentalModeAddedEvent -> handleParentalModeAdded(event)
            is PublishEvent.ParentalModeDeletedEvent -> handleParentalModeDeleted(event)
            is PublishEvent.NamedLocationAddedEvent -> handleNamedLocationAdded(event)
            is PublishEvent.NamedLocationChangedEvent -> handleNamedLocationChanged(event)
            is PublishEvent.NamedLocationDeletedEvent -> handleNamedLocationDeleted(event)
            is PublishEvent.LicenseChangedEvent -> handleLicenseChanged(event)
            is PublishEvent.UserAddedEvent -> handleUserAdded(event)
            is PublishEvent.DeviceAddedEvent -> handleDeviceAdded(event)
            is PublishEvent.DeviceLastSeenChangedEvent -> handleDeviceLastSeenChanged(event)
            is PublishEvent.DeviceModeSwitchEvent -> handleDeviceModeSwitch(event)
            is PublishEvent.DeviceDeletedEvent -> handleDeviceDeleted(event)
            is PublishEvent.ScreenTimeAddedEvent -> handleScreenTimeAdded(event)
            is PublishEvent.SearchEventAddedEvent -> handleSearchEvent(event)
            is PublishEvent.AlertEventAddedEvent -> handleAlertEvent(event)
            is PublishEvent.FeedItemEvent -> handleFeedItem(event)
            is PublishEvent.LocationAddedEvent -> handleLocation(event)
            is PublishEvent.AccessRequestAddedEvent -> handleAccessRequest(event)
            is PublishEvent.AccessRequestFinishedEvent -> handleAccessRequestFinished(event)
            is PublishEvent.CategorySettingsDeletedEvent -> handleCategorySettingsDeleted(event)
            is PublishEvent.UserDeletedEvent -> handleUserDeleted(event)
            is PublishEvent.YoutubeSeenEvent -> handleYoutubeEvent(event)
            is PublishEvent.UserUpdatedEvent -> handleUserUpdated(event)
            is PublishEvent.SocialMediaSettingUpdatedEvent -> handleSocialMediaSettingUpdated(event)
            is PublishEvent.SocialMediaSettingsAllUpdatedEvent -> handleSocialMediaSettingsAllUpdated(event)
        }
    }

    private fun handleScheduleChanged(event: PublishEvent.ScheduleChangedEvent) {
        // Replaces the user's whole time block list with the event's blocks, upserted by primary
        // key; a null list leaves the user with an empty list.
        inRealmAsync {
            it
                .where(User::class.java)
                .equalTo("id", event.userId)
                .findFirst()?.apply {
                    this.timeBlocks = RealmList<UserTimeBlock>().apply {
                        addAll(it.copyToRealmOrUpdate(event.timeBlocks ?: listOf()))
                    }
                }

            // Runs inside the block after the assignment, and runs even when no user with this id
            // is stored.
            ChildrenController.getForChildren(listOf(event.userId), listOf(Include.CURRENT_RULE))
        }
    }

    private fun handleSettingsChanged(event: PublishEvent.SettingsChangedEvent) {
        inRealmAsync {
            it.where(User::class.java)
                .equalTo("id", event.userId)
                .findFirst()?.apply {
                    // Settings and time settings are replaced as whole objects;
                    // copyToRealmOrUpdate upserts them by primary key.
                    this.settings = it.copyToRealmOrUpdate(event.settings)
                    this.timeSettings = it.copyToRealmOrUpdate(event.timeSettings)
                    // Today's limit is recomputed from the new time settings so it does not keep
                    // the old value; nothing changes when todayTime is null.
                    this.todayTime?.limit = event.timeSettings.todayScreenTimeLimit()
                }
        }
    }

    private fun handleCategorySettingsChanged(event: PublishEvent.CategorySettingsChangedEvent) {
        inRealmAsync {
            // Merge old items with new ones
            val newIds = event.categorySettings?.map { it.id } ?: listOf()
            // The current list is copied with toList before the user's list is replaced below, so
            // the merge reads the old contents.
            val oldItems =
                it.where(User::class.java)
                    .equalTo("id", event.userId)
                    .findFirst()
                    ?.categorySettings
                    ?.toList() ?: listOf()
            val newItems =
                oldItems.filter { newIds.contains(it.id) == false } + (event.categorySettings
                    ?: listOf())

            // Update the database
            it.where(User::class.java)
                .equalTo("id", event.userId)
                .findFirst()?.apply {
                    // The upsert overwrites stored rows that share an id with an event item, and
                    // the result is wrapped in a fresh RealmList that replaces the user's list.
                    this.categorySettings = it.copyToRealmOrUpdate(newItems)?.let { copied ->
                        RealmList<CategorySetting>().apply { addAll(copied) }
                    }
                }
        }
    }

    private fun handleApplicationSettingsChanged(
        event: PublishEvent.ApplicationSettingsChangedEvent,
    ) {
        inRealmAsync {
            // Merge old items with new ones
            val newIds = event.applicationSettings?.map { it.id } ?: listOf()
            // Same id merge as category settings, applied to application settings.
            val oldItems =
                it.where(User::class.java)
                    .equalTo("id", event.userId)
                    .findFirst()
                    ?.applicationSettings
                    ?.toList() ?: listOf()
            val newItems =
                oldItems.filter { newIds.contains(it.id) == false } + (event.applicationSettings
                    ?: listOf())

            // Update the database
            it.where(User::class.java)
                .equalTo("id", event.userId)
                .findFirst()?.apply {
                    this.applicationSettings = it.copyToRealmOrUpdate(newItems)?.let { copied ->
                        RealmList<ApplicationSetting>().apply { addAll(copied) }
                    }
                }
        }
    }

    private fun handleWebsiteSettingsAdded(event: PublishEvent.WebsiteSettingsAddedEvent) {
        inRealmAsync {
            // Merge old items with new ones
            val newIds = event.websiteSetting?.map { it.id } ?: listOf()
            // Same id merge as category settings, applied to website settings.
            val oldItems =
                it.where(User::class.java)
                    .equalTo("id", event.userId)
                    .findFirst()
                    ?.websiteSettings
                    ?.toList() ?: listOf()
            val newItems =
                oldItems.filter { newIds.contains(it.id) == false } + (event.websiteSetting
                    ?: listOf())

            // Update the database
            it.where(User::class.java)
                .equalTo("id", event.userId)
                .findFirst()?.apply {
                    this.websiteSettings = it.copyToRealmOrUpdate(newItems)?.let { copied ->
                        RealmList<WebsiteSetting>().apply { addAll(copied) }
                    }
                }
        }
    }

    private fun handleWebsiteSettingsDeleted(event: PublishEvent.WebsiteSettingsDeletedEvent) {
        inRealmAsync {
            // Deletes the matching WebsiteSetting rows by id, whichever user they belong to.
            it.where(WebsiteSetting::class.java)
                .`in`("id", event.websiteSetting?.map { it.id }?.toTypedArray())
                .findAll().deleteAllFromRealm()
        }
    }

    private fun handleCustomCategoryAdded(event: PublishEvent.CustomCategoryAddedEvent) {
        inRealmAsync {
            // Upserts the categories by primary key; a null list inserts nothing. The update
            // handler below does the same thing.
            it.insertOrUpdate(RealmList<CustomCategory>().apply {
                addAll(event.customCategories ?: listOf())
            })
        }
    }

    private fun handleCustomCategoryDeleted(event: PublishEvent.CustomCategoryDeletedEvent) {
        inRealmAsync {
            it.where(CustomCategory::class.java)
                .equalTo("id", event.categoryId)
                .findFirst()?.deleteFromRealm()
        }
    }

    private fun handleCustomCategoryUpdated(event: PublishEvent.CustomCategoryUpdatedEvent) {
        inRealmAsync {
            it.insertOrUpdate(RealmList<CustomCategory>().apply {
                addAll(event.customCategories ?: listOf())
            })
        }
    }

    private fun handleParentalModeAdded(event: PublishEvent.ParentalModeAddedEvent) {
        inRealm {
            it.where(User::class.java)
                .equalTo("id", event.userId)
                .findFirst()?.apply user@{
                    // The rule takes the user's id as its own id, so the upsert replaces the
                    // user's existing rule row instead of adding a new one.
                    this.currentRule = UserCurrentRule().apply {
                        id = this@user.id
                        // Set to -1 and marked with the OVERRIDE reason together with the event's
                        // mode id.
                        durationInMinutes = -1
                        reason = RuleReason.OVERRIDE.string
                        modeId = event.modeId
                    }.let { rule -> it.copyToRealmOrUpdate(rule) }
                }
        }

        // Runs after the inRealm block and refetches the current rule and latest accumulated
        // screen time for this child.
        ChildrenController.getForChildren(
            listOf(event.userId),
            listOf(Include.CURRENT_RULE, Include.LATEST_ACCUMULATED_SCREEN_TIME))
    }

    private fun handleParentalModeDeleted(event: PublishEvent.ParentalModeDeletedEvent) {
        // Nothing is changed locally; the current rule is fetched again.
        ChildrenController.getForChildren(listOf(event.userId), listOf(Include.CURRENT_RULE))
    }

    private fun handleNamedLocationAdded(event: PublishEvent.NamedLocationAddedEvent) {
        inRealmAsync {
            it.insertOrUpdate(RealmList<NamedLocation>().apply {
                addAll(event.namedLocations ?: listOf())
            })
            // Adding a named location clears every stored HistoryLocation row, for all users,
            // before listeners are told to reload history locations.
            it.where(HistoryLocation::class.java).findAll().deleteAllFromRealm()
            GlobalStates.addEvent(ReloadHistoryLocationsEvent())
        }
    }

    private fun handleNamedLocationChanged(event: PublishEvent.NamedLocationChangedEvent) {
        inRealmAsync {
            // A change upserts the locations but keeps stored history locations, unlike add and
            // delete.
            it.insertOrUpdate(RealmList<NamedLocation>().apply {
                addAll(event.namedLocations ?: listOf())
            })
            GlobalStates.addEvent(ReloadHistoryLocationsEvent())
        }
    }

    private fun handleNamedLocationDeleted(event: PublishEvent.NamedLocationDeletedEvent) {
        inRealmAsync { realm ->
            realm.where(NamedLocation::class.java)
                .equalTo("id", event.namedLocationId)
                .findFirst()?.deleteFromRealm()
            // Deleting a location also clears all history locations, as adding one does.
            realm.where(HistoryLocation::class.java).findAll().deleteAllFromRealm()
            GlobalStates.addEvent(ReloadHistoryLocationsEvent())
        }
    }

    private fun handleLicenseChanged(event: PublishEvent.LicenseChangedEvent) {
        inRealm {
            // Only the first stored Parent row is updated; if none exists, nothing is written, but
            // the reload below still fires.
            it.where(Parent::class.java).findFirst()?.apply {
                this.seatCount = event.seatCount
                this.licenseType = event.licenseType
                this.licenseStatus = event.licenseStatus
            }
        }

        // Emitted after the inRealm block so that ParentController reloads parent data.
        ParentController.parentReloadSubject.onNext(Unit)
    }

    private fun handleUserAdded(event: PublishEvent.UserAddedEvent) {
        // A null include list requests the child with no specific includes.
        ChildrenController.getForChildren(listOf(event.userId), null)
    }

    private fun handleDeviceAdded(event: PublishEvent.DeviceAddedEvent) {
        // The refetch is started 1000 ms after the event arrives instead of at once.
        1000L.delay {
            ChildrenController.getForChildren(listOf(event.userId), null)
        }
    }

    private fun handleDeviceLastSeenChanged(event: PublishEvent.DeviceLastSeenChangedEvent) {
        // Update Last seen on Device
        inRealmAsync {
            // The device is looked up twice: first to set its own lastSeen, then to update the
            // status of each of its owners.
            it.where(UserDevice::class.java)
                .equalTo("id", event.deviceId)
                .findFirst()?.apply {
                    this.lastSeen = event.lastSeen
                }

            // Update Last Seen on User
            it.where(UserDevice::class.java)
                .equalTo("id", event.deviceId)
                .findFirst()?.apply {
                    // Owners whose status is null are skipped. Each status is rebuilt as a new
                    // UserStatus keyed by the user's id and upserted.
                    this.owners?.forEach { user ->
                        user.status?.let { currentStatus ->
                            val status = UserStatus().apply {
                                this.id = user.id
                                this.isActiveUntil = currentStatus.isActiveUntil
                                this.devicesMissingCount = currentStatus.devicesMissingCount
                                this.isConnected = currentStatus.isConnected
                                this.primaryDeviceId = currentStatus.primaryDeviceId
                                this.devicesOutOfSyncCount = currentStatus.devicesOutOfSyncCount
                                this.lastSeen = event.lastSeen
                            }
                            user.status = it.copyToRealmOrUpdate(status)
                        }
                    }
                }
        }
    }

    private fun handleDeviceModeSwitch(event: PublishEvent.DeviceModeSwitchEvent) {
        // The child's status, current rule and latest accumulated screen time are refetched;
        // nothing is written locally.
        ChildrenController.getForChildren(listOf(event.userId), listOf(
            Include.CHILD_STATUS,
            Include.CURRENT_RULE,
            Include.LATEST_ACCUMULATED_SCREEN_TIME)
        )
    }

    private fun handleDeviceDeleted(event: PublishEvent.DeviceDeletedEvent) {
        inRealmAsync {
            // Only the device row is deleted; users that referenced it are left in place.
            it.where(UserDevice::class.java)
                .equalTo("id", event.deviceId)
                .findFirst()?.deleteFromRealm()
        }
    }

    private fun handleScreenTimeAdded(event: PublishEvent.ScreenTimeAddedEvent) {
        inRealmAsync {
            it.where(User::class.java)
                .equalTo("id", event.userId)
                .findFirst()?.apply {
                    // Seconds are converted to whole minutes by integer division, so 150 seconds
                    // becomes 2 minutes. Nothing is written when todayTime is null.
                    this.todayTime?.used = (event.seconds / 60).toInt()
                    // Receives the managed user inside the write block together with the event's
                    // active flag.
                    ChildrenController.handleIsActiveForUser(this, event.active)
                }
        }
    }

    private fun handleAlertEvent(event: PublishEvent.AlertEventAddedEvent) {
        inRealmAsync {
            // Alert events are upserted by primary key, as search events, access requests and
            // YouTube events are below.
            it.insertOrUpdate(event.event)
        }
    }

    private fun handleSearchEvent(event: PublishEvent.SearchEventAddedEvent) {
        inRealmAsync {
            it.insertOrUpdate(event.event)
        }
    }

    private fun handleFeedItem(event: PublishEvent.FeedItemEvent) {
        inRealmAsync {
            it.insertOrUpdate(event.event)
            // NewFeedEvent is posted 100 ms after the insert is issued, so listeners learn that a
            // new feed item exists.
            100L.delay {
                GlobalStates.addEvent(NewFeedEvent())
            }
        }
    }

    private fun handleLocation(event: PublishEvent.LocationAddedEvent) {
        inRealmAsync {
            realm -> realm.where(User::class.java)
            .equalTo("id", event.userId)
            .findFirst()?.apply {
                // The event's location object is changed so that its id equals the user's id,
                // which means each user keeps a single latest location row that is replaced on
                // every update.
                this.latestLocation = event.location.apply { this.id = event.userId }
                    .let { location -> realm.copyToRealmOrUpdate(location) }
            }
        }

        // Fetch the latest location again when it has no address
        event.location.apply {
            // If the pushed location lacks an address or a friendly name, it is fetched again.
            // This check does not depend on whether the user was found.
            if (this.address == null || this.friendlyName == null) {
                ChildrenController.getForChildren(listOf(event.userId), listOf(Include.LATEST_LOCATION))
            }
        }
    }

    private fun handleAccessRequest(event: PublishEvent.AccessRequestAddedEvent) {
        inRealmAsync {
            it.insertOrUpdate(event.accessRequest)
        }
    }

    private fun handleAccessRequestFinished(event: PublishEvent.AccessRequestFinishedEvent) {
        inRealmAsync {
            // The request is removed by id once it is finished; an id that is not stored is
            // ignored.
            it.where(AccessRequest::class.java)
                .equalTo("id", event.accessRequest.id)
                .findFirst()?.deleteFromRealm()
        }
    }

    private fun handleCategorySettingsDeleted(event: PublishEvent.CategorySettingsDeletedEvent) {
        inRealmAsync {
            // Each setting is deleted by id, whichever user it belongs to; a null list deletes
            // nothing.
            event.categorySettings?.forEach { categorySetting ->
                it.where(CategorySetting::class.java)
                    .equalTo("id", categorySetting.id)
                    .findFirst()?.deleteFromRealm()
            }
        }
    }

    private fun handleUserDeleted(event: PublishEvent.UserDeletedEvent) {
        inRealmAsync {
            // The user is deleted first so that it leaves the owners lists of its devices. The
            // next query can then remove devices that no user owns any more.
            it.where(User::class.java)
                .equalTo("id", event.userId)
                .findFirst()?.deleteFromRealm()
            it.where(UserDevice::class.java)
                .isEmpty("owners").findAll().deleteAllFromRealm()
        }
    }

    private fun handleYoutubeEvent(event: PublishEvent.YoutubeSeenEvent) {
        inRealmAsync {
            it.insertOrUpdate(event.youtubeSeen)
        }
    }

    private fun handleUserUpdated(event: PublishEvent.UserUpdatedEvent) {
        inRealmAsync { realm ->
            realm.where(User::class.java)
                .equalTo("id", event.baseInfo.id)
                .findFirst()?.apply {
                    // The user is found by the base info's own id, and that object is upserted in
                    // its place.
                    this.baseInfo = realm.copyToRealmOrUpdate(event.baseInfo)
                }
        }
    }

    private fun handleSocialMediaSettingUpdated(event: PublishEvent.SocialMediaSettingUpdatedEvent) {
        inRealmAsync {
            it.where(SocialMediaSetting::class.java)
                .equalTo("id", event.socialMediaSetting.id)
                .findFirst()?.apply {
                    // Only appAction is copied from the event; the stored setting's other fields
                    // stay as they were.
                    this.appAction = event.socialMediaSetting.appAction
                }
        }
    }

    private fun handleSocialMediaSettingsAllUpdated(event: PublishEvent.SocialMediaSettingsAllUpdatedEvent) {
        inRealmAsync {
            // A non-empty list first deletes all of the user's stored application settings. An
            // empty list deletes nothing, but the user's list is still set to empty. A null list
            // changes nothing.
            event.socialApplicationSettings?.apply {
                if(this.isNotEmpty()) {
                    it.where(SocialMediaSetting::class.java)
                        .equalTo("userId", event.userId)
                        .equalTo("isApplication", true)
                        .findAll()
                        .deleteAllFromRealm()
                }
            }?.filter { it.appName != "Facebook" }
                ?.let { filtered -> it.copyToRealmOrUpdate(filtered) }
                ?.let { settings ->
                it.where(User::class.java)
                    .equalTo("id", event.userId)
                    .findFirst()?.apply {
                        this.socialApplicationSettings = RealmList<SocialMediaSetting>()
                            .apply { this.addAll(settings) }
                    }
            }

            // Same replacement as for application settings, but for rows with isApplication false.
            event.socialServicesSettings?.apply {
                if(this.isNotEmpty()) {
                    it.where(SocialMediaSetting::class.java)
                        .equalTo("userId", event.userId)
                        .equalTo("isApplication", false)
                        .findAll()
                        .deleteAllFromRealm()
                }
            }
                ?.filter { it.appName != "Facebook" }
                ?.let { filtered -> it.copyToRealmOrUpdate(filtered) }
                ?.let { settings ->
                it.where(User::class.java)
                    .equalTo("id", event.userId)
                    .findFirst()?.apply {
                        this.socialServicesSettings = RealmList<SocialMediaSetting>()
                            .apply { this.addAll(settings) }
                    }
            }
        }
    }
}
