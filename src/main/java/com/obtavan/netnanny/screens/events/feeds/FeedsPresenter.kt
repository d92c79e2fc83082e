/*
 * Runs the event feed screen. Feed pages load through a Paginator backed by
 * ContentController.getFeeds, and paging starts only after onAuthStateChanged reports an
 * authenticated user. onStart binds Realm queries for feeds, categories, children, locations,
 * package info and application settings to the view, keeping the Rx subscriptions in
 * compositeDisposable. Application settings are copied out of Realm and cached in settings, where
 * onApplicationSettingChanged reads the existing setting id. User taps become navigation through
 * mainPresenter and analytics through DataCollectionController, with some actions gated on the
 * GlobalStates premium and expiry values.
 */
package com.obtavan.netnanny.screens.events.feeds

import com.obtavan.netnanny.core.GlobalStates
import com.obtavan.netnanny.core.controllers.ApplicationController
import com.obtavan.netnanny.core.controllers.ContentController
import com.obtavan.netnanny.core.controllers.DataCollectionController
import com.obtavan.netnanny.core.controllers.DataCollectionController.Event.BUTTON_APP_SETTINGS_READ_ARTICLE
import com.obtavan.netnanny.core.controllers.DataCollectionController.Event.BUTTON_CHILD_SETTINGS_APP_SETTINGS_FEED
import com.obtavan.netnanny.core.controllers.DataCollectionController.Event.BUTTON_FEED_ALERT
import com.obtavan.netnanny.core.controllers.DataCollectionController.Event.BUTTON_FEED_APP_INFO
import com.obtavan.netnanny.core.controllers.DataCollectionController.Event.BUTTON_FEED_BLOCK
import com.obtavan.netnanny.core.controllers.DataCollectionController.Event.BUTTON_FEED_BLOG
import com.obtavan.netnanny.core.controllers.DataCollectionController.Event.BUTTON_FEED_SEARCH
import com.obtavan.netnanny.core.controllers.DataCollectionController.Event.BUTTON_READ_ARTICLE_APP_SETTINGS
import com.obtavan.netnanny.core.controllers.Paginator
import com.obtavan.netnanny.core.model.ApplicationSetting
import com.obtavan.netnanny.core.model.Category
import com.obtavan.netnanny.core.model.ContentAction
import com.obtavan.netnanny.core.model.CustomCategory
import com.obtavan.netnanny.core.model.FeedItem
import com.obtavan.netnanny.core.model.FeedItemApplication
import com.obtavan.netnanny.core.model.FeedType.ADVICE
import com.obtavan.netnanny.core.model.FeedType.ALERT
import com.obtavan.netnanny.core.model.FeedType.BLOCK
import com.obtavan.netnanny.core.model.FeedType.SEARCH
import com.obtavan.netnanny.core.model.NamedLocation
import com.obtavan.netnanny.core.model.PackageInfo
import com.obtavan.netnanny.core.model.User
import com.obtavan.netnanny.core.model.UserBaseInfo
import com.obtavan.netnanny.core.model.defaultMode
import com.obtavan.netnanny.events.Event
import com.obtavan.netnanny.events.NewFeedEvent
import com.obtavan.netnanny.screens.base.BasePresenter
import com.obtavan.netnanny.utils.delay

import io.reactivex.android.schedulers.AndroidSchedulers
import io.realm.Realm
import io.realm.Sort

class FeedsPresenter(
    view: FeedsContract.View
) : BasePresenter<FeedsContract.View>(), FeedsContract.Presenter {

    override val view = view

    /**
     * The first loader calls getFeeds with false and the second with true; the paginator decides
     * when each runs.
     */
    private val paginator = Paginator<FeedItem>(
        null,
        FeedItem::class.java,
        { ContentController.getFeeds(it, false) },
        { ContentController.getFeeds(it, true) }
    ).apply {
        // The paginator's new-events signal goes straight to the view's banner, the same call
        // onEvents makes for a NewFeedEvent.
        onNewEventsListener = view::showNewEvents
    }

    // Application settings keyed by child id, then by application id
    private var settings: Map<String, Map<String, ApplicationSetting>> = emptyMap()

    override fun onAuthStateChanged(authenticated: Boolean) {
        super.onAuthStateChanged(authenticated)

        if (authenticated) {
            // Only the authenticated transition starts paging; stopping is left to onStop, which
            // disposes the paginator.
            paginator.start()
        }
    }

    override fun onUrlClicked(url: String) {
        mainPresenter?.doUrlClicked(url)
    }

    /**
     * Navigates like onUrlClicked and also records a separate analytics event for article reads
     * from app settings.
     */
    override fun onSettingUrlClicked(url: String) {
        mainPresenter?.doUrlClicked(url)
        DataCollectionController.sendEvent(BUTTON_READ_ARTICLE_APP_SETTINGS)
    }

    /**
     * Used when an app setting carries no article URL of its own, so a fixed page is opened and a
     * different event is sent.
     */
    override fun onSettingNoUrlClicked() {
        mainPresenter?.doUrlClicked("https://parents.example/parent-portal/app-advisor/")
        DataCollectionController.sendEvent(BUTTON_APP_SETTINGS_READ_ARTICLE)
    }

    override fun onFeedClicked(feed: FeedItem) {
        when (feed.itemType) {
            BLOCK.string, ALERT.string -> {
                // A match on the literal "block" picks the block event, and any other value
                // reaching this branch records an alert.
                val event = if (feed.itemType == "block") {
                    BUTTON_FEED_BLOCK
                } else {
                    BUTTON_FEED_ALERT
                }

                // Category ids are joined with joinToString's default ", " separator, so [3, 7] is
                // sent as "3, 7"; null ids are sent as an empty string.
                val ids = feed.categoryIds?.joinToString() ?: ""
                DataCollectionController.sendEvent(
                    event,
                    DataCollectionController.Property("categories", ids)
                )
            }
            SEARCH.string -> DataCollectionController.sendEvent(BUTTON_FEED_SEARCH)
            // Advice items navigate only when adviceUrl is non-null, but the blog event is sent
            // either way; item types not listed fall through with no action.
            ADVICE.string -> {
                feed.adviceUrl?.let { mainPresenter?.doUrlClicked(it) }
                DataCollectionController.sendEvent(BUTTON_FEED_BLOG)
            }
        }
    }

    /**
     * Tapping an application only records analytics; a null package or bundle id is reported as an
     * empty string.
     */
    override fun onApplicationClicked(application: FeedItemApplication) {
        DataCollectionController.sendEvent(
            BUTTON_FEED_APP_INFO,
            DataCollectionController.Property(
                "packageOrBundleId",
                application.packageOrBundleId ?: ""
            )
        )
    }

    override fun onGoToManageRequestsClicked() {
        // A null premium or expiry value fails these comparisons, so nothing opens until both
        // states have been emitted with the required values.
        if (GlobalStates.premiumState.value == true && GlobalStates.expireState.value == false) {
            mainPresenter?.doAccessRequests()
        }
    }

    override fun onGoToApplicationsSettingsClicked(childId: String) {
        if (GlobalStates.premiumState.value == true && GlobalStates.expireState.value == false) {
            mainPresenter?.doApplications(childId)
        }
        // The analytics event is sent even when the premium check blocks navigation.
        DataCollectionController.sendEvent(BUTTON_CHILD_SETTINGS_APP_SETTINGS_FEED)
    }

    override fun onApplicationSettingChanged(
        childId: String?,
        application: FeedItemApplication,
        action: ContentAction
    ) {
        // Gated on premium alone; a null childId makes the call a no-op.
        if (GlobalStates.premiumState.value == true) {
            childId?.let {
                // The id of the cached setting for this child and app is passed on, so the update
                // targets that record; with no cached entry an empty id is sent.
                val storedSetting = settings[childId]?.get(application.id)
                val id = storedSetting?.id ?: ""

                // Reads the child's User synchronously from the default Realm on the calling
                // thread to find its default mode id.
                val userModel = Realm.getDefaultInstance()
                    .where(User::class.java)
                    .equalTo("id", childId)
                    .findFirst()

                val modeId = userModel?.defaultMode()?.id ?: ""

                ApplicationController.updateApplicationSetting(
                    childId,
                    modeId,
                    application.id,
                    id,
                    action,
                    true
                )
            }
        }
    }

    override fun onEndScrolled(offset: Int, item: FeedItem) {
        // Reports the scroll offset to analytics before asking the paginator for the page after
        // item.
        DataCollectionController.consumeFeedScroll(offset)
        paginator.onEndScrolled(item)
    }

    override fun onNewEventsClicked() {
        view.scrollToTop()
    }

    override fun onStart() {
        super.onStart()

        // Category and custom category fetches are deferred by 1000 ms rather than run at once.
        delay(1000L) {
            ContentController.getCategories()
            ContentController.getCustomCategories()
        }

        // Requests application settings for every stored user, passing an empty mode id when the
        // user has no default mode.
        Realm.getDefaultInstance().where(User::class.java).findAll()
            .map { it.id to it.defaultMode()?.id }
            .forEach {
                ApplicationController.getApplicationSetting(
                    childId = it.first,
                    modeId = it.second ?: ""
                )
            }

        // The feed list is bound synchronously, newest first by time; Realm results update live,
        // so later inserts reach the same list.
        view.bindFeeds(
            Realm.getDefaultInstance().where(FeedItem::class.java)
                .sort("time", Sort.DESCENDING)
                .findAll()
        )

        Realm.getDefaultInstance()
            .where(Category::class.java)
            .findAllAsync()
            .bind { list -> view.setCategories(list?.map { it.objectId to it }?.toMap() ?: emptyMap()) }

        Realm.getDefaultInstance()
            .where(CustomCategory::class.java)
            .findAllAsync()
            .bind { list -> view.setCustomCategories(list?.map { it.objectId to it }?.toMap() ?: emptyMap()) }

        Realm.getDefaultInstance()
            .where(UserBaseInfo::class.java)
            .findAllAsync()
            .bind { list -> view.setChildren(list?.map { it.objectId to it }?.toMap() ?: emptyMap()) }

        Realm.getDefaultInstance()
            .where(NamedLocation::class.java)
            .findAllAsync()
            .bind { list -> view.setNamedLocations(list?.map { it.objectId to it }?.toMap() ?: emptyMap()) }

        Realm.getDefaultInstance()
            .where(FeedItem::class.java)
            .findAllAsync()
            .asChangesetObservable()
            .doOnNext { ContentController.obtainFeedApplicationsInfo(it.collection) }
            .subscribe()
            .let { compositeDisposable.add(it) }

        Realm.getDefaultInstance()
            .where(PackageInfo::class.java)
            .findAllAsync()
            .asFlowable()
            .filter { it.isValid }
            .subscribe { results ->
                view.setPackageInfo(
                    androidPackageInfo = results.map { (it.android ?: "") to it }.toMap(),
                    iosPackageInfo = results.map { (it.ios ?: "") to it }.toMap()
                )
            }
            .let { compositeDisposable.add(it) }

        Realm.getDefaultInstance()
            .where(ApplicationSetting::class.java)
            .findAllAsync()
            .asChangesetObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .map { Realm.getDefaultInstance().copyFromRealm(it.collection) }
            .subscribe {
                // E.g. settings s1 (user c1, app a1) and s2 (user c1, app a2) become {c1: {a1: s1,
                // a2: s2}}; a repeated applicationId for one user keeps the last.
                settings = it
                    .groupBy { it.userId }
                    .mapValues { it.value.associateBy { s -> s.applicationId } }

                view.setApplicationSettings(settings)
            }
            .let { compositeDisposable.add(it) }

        GlobalStates.premiumState
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(view::setPremium)
            .let { compositeDisposable.add(it) }

        GlobalStates.expireState
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(view::setExpired)
            .let { compositeDisposable.add(it) }
    }

    override fun onStop() {
        super.onStop()
        // Stops the paginator's loading.
        paginator.dispose()
    }

    override fun onEvents(events: Set<Event>) {
        super.onEvents(events)
        events.forEach { event ->
            when (event) {
                is NewFeedEvent -> {
                    view.showNewEvents()
                    // Removing the handled NewFeedEvent from GlobalStates keeps it from showing
                    // the banner again; other event types are ignored here.
                    GlobalStates.removeEvent(event)
                }
            }
        }
    }
}
