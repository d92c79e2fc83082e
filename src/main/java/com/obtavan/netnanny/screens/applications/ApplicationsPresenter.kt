/*
 * Presenter for a child's application-blocking screen: on start it requests applications, device
 * applications and settings through ApplicationController, then subscribes to the stored User,
 * DeviceApplication, PackageInfo and ApplicationSetting data and pushes each to the view. The
 * Android and iOS lists, the selected platform and the search text are merged with combineLatest,
 * ranked against the search on a computation thread and shown on the main thread. A change to an
 * app's action is sent to ApplicationController only when it differs from the stored setting and a
 * default mode id is known. All subscriptions go into compositeDisposable.
 */
package com.obtavan.netnanny.screens.applications

import com.obtavan.netnanny.core.controllers.ApplicationController
import com.obtavan.netnanny.core.controllers.DataCollectionController
import com.obtavan.netnanny.core.model.ApplicationSetting
import com.obtavan.netnanny.core.model.BlockableApplication
import com.obtavan.netnanny.core.model.ContentAction
import com.obtavan.netnanny.core.model.DeviceApplication
import com.obtavan.netnanny.core.model.DevicePlatform
import com.obtavan.netnanny.core.model.PackageInfo
import com.obtavan.netnanny.core.model.User
import com.obtavan.netnanny.core.model.defaultMode
import com.obtavan.netnanny.core.model.toContentAction
import com.obtavan.netnanny.screens.base.BasePresenter
import com.obtavan.netnanny.utils.damerauLevenshteinDistance

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.realm.Realm

import java.util.Locale

class ApplicationsPresenter (override val view: ApplicationsContract.View,
                             private val childId: String) : BasePresenter<ApplicationsContract.View>(),
    ApplicationsContract.Presenter {
    /**
     * Neither list subject has a starting value, so combineLatest shows no list until both the
     * Android and the iOS lists have been emitted at least once.
     */
    private val androidApplicationsSubject = BehaviorSubject.create<List<BlockableApplication>>()
    private val iosApplicationsSubject = BehaviorSubject.create<List<BlockableApplication>>()
    /**
     * Seeded with an empty string so the combined stream need not wait for typing; an empty search
     * keeps the lists in their stored order.
     */
    private val searchSubject: BehaviorSubject<String> = BehaviorSubject.create<String>().apply { onNext("") }
    private val currentPlatformSubject: BehaviorSubject<DevicePlatform> = BehaviorSubject.create<DevicePlatform>().apply { onNext(DevicePlatform.ANDROID) }
    /**
     * Keyed by applicationId and replaced on every ApplicationSetting change;
     * onSettingActionChanged reads it to skip updates that would not change the action.
     */
    private var settings = mapOf<String, ApplicationSetting>()
    /**
     * Read once at construction from the user's default mode; while null, onSettingActionChanged
     * does nothing.
     */
    private var modeId: String? = null
    /**
     * Together with lastSearch, holds the previous emission's platform and search so the ranking
     * step can tell the view whether the list changed because of user input; both are written on
     * the computation thread.
     */
    internal var lastPlatform: DevicePlatform = DevicePlatform.ANDROID
    internal var lastSearch: String = ""

    init {
        val user = Realm.getDefaultInstance().where(User::class.java)
                .equalTo("id", childId).findFirst()
        modeId = user?.run{ defaultMode()?.id}

    }

    override fun onPlatformClicked(platform: DevicePlatform) {
        // Choosing the tab already shown emits nothing, so the list is not recomputed and the view
        // is not updated.
        if (currentPlatformSubject.value != platform) {
            currentPlatformSubject.onNext(platform)
            this.view.setCurrentPlatform(platform)
        }
    }

    override fun onSearchChanged(value: String) {
        // Lowercased with the default locale because the ranking lowercases labels the same way
        // before its prefix test.
        searchSubject.onNext(value.toLowerCase(Locale.getDefault()))
    }

    override fun onSettingUrlClicked(url: String) {
        // The analytics event below is sent even when no main presenter is attached.
        mainPresenter?.doUrlClicked(url)
        DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_READ_ARTICLE_APP_SETTINGS)
    }

    override fun onSettingNoUrlClicked() {
        mainPresenter?.doUrlClicked("https://portal.example/parent-portal/app-advisor/")
        DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_APP_SETTINGS_READ_ARTICLE)
    }

    override fun onSettingActionChanged(applicationId: String, applicationSettingId: String?, action: ContentAction) {
        // With no stored setting this is null, so any chosen action counts as a change and is
        // sent.
        val originalAction = settings[applicationId]?.action?.toContentAction()
        modeId?.also { modeId ->
            if (originalAction != action) {
                ApplicationController.updateApplicationSetting(childId, modeId, applicationId, applicationSettingId, action, false)
                // sendEventWhenFirst is used only for blocking, unlike the plain event that
                // follows.
                if(action == ContentAction.BLOCK) DataCollectionController.sendEventWhenFirst(DataCollectionController.Event.FIRST_BLOCK_APP)
                DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_APP_SETTINGS_BLOCK_ALLOW,
                DataCollectionController.Property("action", action.string),
                DataCollectionController.Property("applicationId", applicationId))
            }
        }
    }

    override fun onManageInSocialMediaProtectionClicked() {
        mainPresenter?.doSocialMediaProtection(childId)
        DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_APP_SETTINGS_MANAGE_IN_SOCIAL_MEDIA)
    }

    private fun getApplicationSettings() {
        Realm.getDefaultInstance().where(User::class.java)
                .equalTo("id", childId).findFirst()?.also { user ->
                    user.defaultMode()?.also {
                        // Only requests the settings; the results reach the screen through the
                        // ApplicationSetting subscription set up in onStart.
                        ApplicationController.getApplicationSetting(childId, it.id)
                    }
                }
    }

    override fun onStart() {
        super.onStart()
        // Never null, because the platform subject is seeded at construction.
        view.setCurrentPlatform(currentPlatformSubject.value!!)

        ApplicationController.getApplications(childId)
        getApplicationSettings()
        // Device ids of the child's devices; if the user is not stored, neither the fetch nor this
        // subscription happens.
        Realm.getDefaultInstance().where(User::class.java).equalTo("id", childId).findFirst()?.devices?.map { it.id }?.also {
            ApplicationController.getDeviceApplications(it)
            Realm.getDefaultInstance().where(DeviceApplication::class.java)
                    .`in`("deviceId", it.toTypedArray()).findAllAsync()
                    .asFlowable()
                    ?.filter { it.isValid }
                    ?.map { Realm.getDefaultInstance().copyFromRealm(it) }
                    ?.subscribe {
                        // toMap keeps the last entry for a repeated applicationId, so an app
                        // installed on several devices maps to one of its entries.
                        view.setInstalledApplications(it.map { it.applicationId to it }.toMap())
                    }
                    ?.run { compositeDisposable.add(this) }
        }



        // The user is copied out of Realm before observeOn moves work to the computation thread.
        Realm.getDefaultInstance().where(User::class.java).equalTo("id", childId).findFirstAsync()
                ?.asFlowable<User>()
                ?.subscribeOn(AndroidSchedulers.mainThread())
                ?.filter { it.isLoaded && it.isValid }
                ?.map { Realm.getDefaultInstance().copyFromRealm(it) }
                ?.observeOn(Schedulers.computation())
                ?.subscribe {
                    // The list is pushed only when it is present and differs from the subject's
                    // current value, so an unchanged user update does not re-rank the list.
                    if (it?.androidBlockableApplications != null && it?.androidBlockableApplications != androidApplicationsSubject.value) {
                        androidApplicationsSubject.onNext(it.androidBlockableApplications!!)
                    }
                    if (it?.iosBlockableApplications != null && it?.iosBlockableApplications != iosApplicationsSubject.value) {
                        iosApplicationsSubject.onNext(it.iosBlockableApplications!!)
                    }
                }
                ?.run { compositeDisposable.add(this) }



        // The source order fixes the array indices used below: 0 Android list, 1 iOS list, 2
        // platform, 3 search.
        Observable.combineLatest(
                listOf(androidApplicationsSubject, iosApplicationsSubject, currentPlatformSubject, searchSubject),
                Function<Array<Any>, Triple<List<BlockableApplication>, DevicePlatform, String>> { values ->
                    val platform = values[2] as DevicePlatform
                    @Suppress("UNCHECKED_CAST")
                    val applications = values[if (platform == DevicePlatform.ANDROID) 0 else 1] as List<BlockableApplication>
                    Triple(applications, platform, values[3] as String)
                })
                .observeOn(Schedulers.computation())
                .map { (applications, platform, search) ->
                    val notifyListChange = platform != lastPlatform || search != lastSearch
                    lastPlatform = platform
                    lastSearch = search
                    // sortedBy is stable, so equally ranked apps keep their stored order and
                    // prefix matches (rank -1) come first.
                    val list = if (search.isEmpty()) applications
                    else applications.sortedBy { it.damerauLevenshteinDistance(search) }
                    list to notifyListChange
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { result ->
                    val list = result.first
                    val notifyListChange = result.second
                    view.showApplications(list, notifyListChange)
                }
                .apply { compositeDisposable.add(this) }

        Realm.getDefaultInstance().where(PackageInfo::class.java).findAllAsync()
                .asFlowable()
                ?.filter { it.isValid }
                ?.subscribe {
                    // Apps without an Android or iOS identifier map under an empty-string key,
                    // where the last one wins.
                    view.setPackageInfo(it.map { (it.android ?: "") to it }.toMap(),
                            it.map { (it.ios ?: "") to it }.toMap())
                }
                ?.run { compositeDisposable.add(this) }

        // The ApplicationSetting results are copied out of Realm on the main thread before
        // settings is replaced and passed to the view.
        Realm.getDefaultInstance().where(ApplicationSetting::class.java).equalTo("owner.id", childId)
                ?.findAll()?.asChangesetObservable()?.observeOn(AndroidSchedulers.mainThread())
                ?.map { it.collection.run { Realm.getDefaultInstance().copyFromRealm(this) } }
                ?.subscribe { settings ->
                    this.settings = settings?.map { it.applicationId to it }?.toMap() ?: mapOf()
                    view.setApplicationSettings(this.settings)
                }
                ?.run { compositeDisposable.add(this) }

        // Sent on every start, not only the first.
        DataCollectionController.sendEvent(DataCollectionController.Event.SCREEN_APP_SETTINGS)
    }

    // Prefix matches (label or associated app) rank as -1; others rank by their smallest edit distance.
    internal fun BlockableApplication.damerauLevenshteinDistance(searchString: String?): Int {
        // Stays -1 when searchString is null, so every app ranks equal and sortedBy keeps the
        // original order.
        var labelDistance = -1
        if (searchString != null) {
            val match = label.toLowerCase(Locale.getDefault()).startsWith(searchString) ||
                    associatedApplications?.asSequence()
                            ?.map { it.enLabel.toLowerCase(Locale.getDefault()).startsWith(searchString) }
                            ?.any { it } ?: false
            if (!match) {
                // Non-matches start at the maximum so that only the computed distances below
                // decide their rank.
                labelDistance = Int.MAX_VALUE
            }
            val distance = label.toLowerCase(Locale.getDefault()).damerauLevenshteinDistance(searchString)
            // A null or empty associated list gives Int.MAX_VALUE, so only the label distance
            // counts.
            val fromApps = associatedApplications?.asSequence()?.map { it.enLabel.toLowerCase(Locale.getDefault()).damerauLevenshteinDistance(searchString) }?.minOrNull() ?: Int.MAX_VALUE
            // For a matching prefix the -1 wins over any distance; otherwise the smaller of the
            // label distance and the best associated-app distance is used, for example 3 and 2
            // give 2.
            labelDistance = Math.min(labelDistance, Math.min(distance, fromApps))
        }
        return labelDistance
    }
}
