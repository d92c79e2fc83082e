/*
 * Collects usage analytics for the signed-in parent and forwards events and user attributes to
 * Appboy (Braze) and Amplitude. Callers put events, one-time events and user properties into three
 * queues, and flush drains them only while a parent is set, so anything recorded before login
 * waits until login calls flush. One-time events go through an in-memory attribute manager that
 * checks and writes "FiredEvent"-prefixed account attributes through NetNannyApi, so a tag the
 * server already holds is not sent again. Feed scrolling passes through a BehaviorSubject that
 * reports a new maximum scroll depth only after scrolling pauses.
 */
package com.obtavan.netnanny.core.controllers

import android.provider.Settings

import com.amplitude.api.Amplitude
import com.amplitude.api.Identify
import com.appboy.Appboy
import com.appboy.models.outgoing.AppboyProperties
import com.appsflyer.AppsFlyerLib
import com.obtavan.netnanny.api.NetNannyApi
import com.obtavan.netnanny.core.model.LicenseStatus
import com.obtavan.netnanny.core.model.LicenseType
import com.obtavan.netnanny.core.model.Parent
import com.obtavan.netnanny.core.model.toLicenseStatus
import com.obtavan.netnanny.core.model.toLicenseType
import com.obtavan.netnanny.system.ContextAware
import com.obtavan.netnanny.utils.delay
import com.obtavan.netnanny.utils.logging.Logger

import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.util.Locale
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * All queues, the scroll state and the current parent live in this singleton, so every caller in
 * the process shares them.
 */
object DataCollectionController : ContextAware() {

    /**
     * A plain key/value pair, used both as an event property in sendTag and as a user attribute in
     * sendAttribute.
     */
    class Property(val key: String, val value: String) {}

    // @formatter:off
    enum class Event(val tag: String)
    {
        /**
         * Each tag is the event name passed to sendTag. Tags are not unique: BUTTON_FEED_CHILD and
         * BUTTON_FAMILY_OVERVIEW_AVATAR both use "Pk_Child", and
         * BUTTON_GENERAL_SETTINGS_SUBSCRIPTIONS and BUTTON_BUY_NN both use "Pk_BuyNN", so each
         * such pair reaches the analytics services as the same event.
         */
        SCREEN_SIGN_IN                      ("SignIn_Sc"),
        SCREEN_SIGN_UP                      ("SignUp_Sc"),
        SCREEN_FEED                         ("Feed_Sc"),
        SCREEN_FAMILY_OVERVIEW              ("Overview_Sc"),
        SCREEN_GENERAL_SETTINGS             ("GenStgs_Sc"),
        SCREEN_ABOUT                        ("About_Sc"),
        SCREEN_CHILD_PROFILE                ("ChProf_Sc"),
        SCREEN_EDIT_TIME                    ("ScrTimeManage_Sc"),
        SCREEN_EDIT_TIME_WEEKLY             ("WklyScrTime_Sc"),
        SCREEN_EDIT_CHILD                   ("EditChild_Sc"),
        SCREEN_SCHEDULE_RULES_WEEK_FREE     ("SchRulesWkFree_Sc"),
        SCREEN_SCHEDULE_RULES_WEEK          ("ScheduleOverview_Sc"),
        SCREEN_SCHEDULE_RULES_DAY           ("ScheduleEdit_Sc"),
        SCREEN_CATEGORY_SETTINGS            ("FiltSet_Sc"),
        SCREEN_CUSTOM_CATEGORY_SETTINGS     ("CustmContnFltrs_Sc"),
        SCREEN_WEBSITE_SETTINGS_FREE        ("SiteStgsFree_Sc"),
        SCREEN_WEBSITE_SETTINGS             ("SiteStgs_Sc"),
        SCREEN_APP_SETTINGS                 ("AppStgs_Sc"),
        SCREEN_SUBSCRIPTION                 ("Subscription_Sc"),
        SCREEN_CANCEL                       ("Cancel_Sc"),
        SCREEN_SOCIAL_MEDIA                 ("SocialMedia_Sc"),

        TAB_LOCATION                        ("Loc_Tb"),
        TAB_SEARCHES                        ("Srch_Tb"),
        TAB_BLOCKS_ALERTS                   ("BlkAlrtRpt_Tb"),
        TAB_TIME_WKL_TAB                    ("ScrTimeWk_Tb"),
        TAB_TIME_MTH_TAB                    ("ScrTimeMth_Tb"),

        BUTTON_ABOUT_PORTAL                         ("Pk_Portal_AboutScr"),
        BUTTON_FEED_CHILD                           ("Pk_Child"),
        BUTTON_FEED_SWIPE_DOWN                      ("SwpDn_Feed"),
        BUTTON_FEED_ALERT                           ("Pk_Alert_Feed"),
        BUTTON_FEED_BLOCK                           ("Pk_Block_Feed"),
        BUTTON_FEED_SEARCH                          ("Pk_Search_Feed"),
        BUTTON_FEED_BLOG                            ("Pk_Blog_Feed"),
        BUTTON_FEED_APP_INFO                        ("Pk_AppUsage_Feed"),
        BUTTON_FEED_APP_ADVISOR                     ("Pk_AppAdvr_Feed"),
        BUTTON_FAMILY_OVERVIEW_SWIPE_UP             ("SwU_Overview"),
        BUTTON_FAMILY_OVERVIEW_APPLY_RULE           ("Pk_ApplyRule"),
        BUTTON_FAMILY_OVERVIEW_SCHEDULE_SET         ("Pk_SetSch"),
        BUTTON_FAMILY_OVERVIEW_SCHEDULE_EDIT        ("Pk_EditSchedule"),
        BUTTON_FAMILY_OVERVIEW_TIMER_EDIT           ("Pk_EditTimer"),
        BUTTON_FAMILY_OVERVIEW_RULE_SET             ("Pk_SetRule"),
        BUTTON_FAMILY_OVERVIEW_SCHEDULE             ("Pk_Schedule"),
        BUTTON_FAMILY_OVERVIEW_AVATAR               ("Pk_Child"),
        BUTTON_FAMILY_OVERVIEW_SCREEN_TIME          ("Pk_ScrTime"),
        BUTTON_CHILD_PROFILE_EDIT                   ("Pk_EditCh_ChProf"),
        BUTTON_CHILD_PROFILE_SCREEN_TIME            ("Pk_ScrTime"),
        BUTTON_CHILD_PROFILE_SETTINGS               ("Pk_Settings_ChProf"),
        BUTTON_CHILD_PROFILE_SHEDULE_SET            ("Pk_SetSchedule"),
        BUTTON_CHILD_PROFILE_SHEDULE_EDIT           ("Pk_EditSchedule"),

        BUTTON_CHILD_SCHEDULE                       ("Pk_Schedule"),
        BUTTON_EDIT_CHILD_REFRESH                   ("Pk_Refresh_EditCh"),
        BUTTON_EDIT_CHILD_DELETE_PROFILE            ("Pk_DelCh_EditCh"),
        BUTTON_EDIT_CHILD_DONE                      ("Pk_Done_EditCh"),
        BUTTON_EDIT_CHILD_CANCEL                    ("Pk_Cancel_EditCh"),
        BUTTON_EDIT_CHILD_PRIMARY                   ("Pk_PrimDvc_EditCh"),
        BUTTON_EDIT_LOCATION_DONE                   ("Pk_Done_EditLoc"),
        BUTTON_EDIT_TIME_WEEKLY_SET_TIME            ("St_ScrTime_WklyScrTime"),
        BUTTON_EDIT_TIME_PAUSE_TYPE                 ("St_PauseType_ScrTimeManage"),
        BUTTON_EDIT_TIME_SET_TIME                   ("St_SetTime_ScrTimeManage"),
        BUTTON_SIGN_IN_LOGIN                        ("Pk_Login_SignIn"),
        BUTTON_SIGN_IN_FORGOT                       ("Pk_Forgot_SignIn"),
        BUTTON_SIGN_UP_GET_STARTED                  ("Pk_GetStarted_SignUp"),
        BUTTON_CHILD_SETTINGS_CATEGORY_SETTINGS     ("Pk_ContFilt"),
        BUTTON_CHILD_SETTINGS_URL_SETTINGS          ("Pk_SiteStgs"),
        BUTTON_CHILD_SETTINGS_APP_SETTINGS_FREE     ("C"),
        BUTTON_CHILD_SETTINGS_APP_SETTINGS          ("Pk_AppsStgs"),
        BUTTON_CHILD_SETTINGS_APP_SETTINGS_FEED     ("Pk_AppsStgs_StdRules_Feed"),


        BUTTON_LOCATION_SEE_MORE                    ("Pk_SeeMore_Loc"),
        BUTTON_LOCATION_HISTORY                     ("Pk_LocHist_Loc"),
        BUTTON_SEARCHES_SEE_MORE                    ("Pk_SeeMore_Srch"),
        BUTTON_SCREEN_TIME_SEE_MORE                 ("Pk_SeeMore_ScrTime"),
        BUTTON_BLOCKS_ALERTS_SEE_MORE               ("Pk_SeeMore_BlkAlrtRpt"),
        BUTTON_BLOCKS_ALERTS_ITEM_BLOCK_PAID        ("Pk_Blk_BlkAlrtRptPaid"),
        BUTTON_BLOCKS_ALERTS_ITEM_BLOCK             ("Pk_Blk_BlkAlrtRpt"),
        BUTTON_BLOCKS_ALERTS_ITEM_ALERT             ("Pk_Alrt_BlkAlrtRpt"),
        BUTTON_BLOCKS_BLOCK_ITEM_ALERT              ("Pk_Blk_BlkAlrtRpt"),
        BUTTON_BLOCKS_ALERTS_BLOCK_ALLOW            ("St_AllowBlock_BlkAlrtRpt"),
        BUTTON_APPS_BLOCK_FEED                      ("St_AllowBlock_Feed"),



        BUTTON_MENU_ADD_CHILD                       ("Pk_AddChild_Ellip"),
        BUTTON_MENU_GENERAL_SETTINGS                ("Pk_General_Ellip"),
        BUTTON_MENU_HELP                            ("Pk_Help_Ellip"),
        BUTTON_MENU_ABOUT                           ("Pk_About_Ellip"),
        BUTTON_EDIT_CHILD_CAMERA                    ("Pk_Camera_EditCh"),
        BUTTON_EDIT_CHILD_AVATAR                    ("Pk_Avatar_EditCh"),
        BUTTON_EDIT_CHILD_AGE                       ("Pk_Age_EditCh"),

        BUTTON_WEBSITE_SETTINGS_BLOCK_ALLOW         ("St_AlwBlk_SiteStgsScr"),
        BUTTON_APP_SETTINGS_SORT                    ("Pk_AppsStgs_Sort"),
        BUTTON_APP_SETTINGS_BLOCK_ALLOW             ("St_AlwBlk_AppStgs"),
        BUTTON_APP_SETTINGS_MANAGE_IN_SOCIAL_MEDIA  ("Pk_ManageInSocMedia_AppStgs"),
        BUTTON_APP_SETTINGS_MORE_LESS_INFO          ("St_MoreLess_AppStgs"),
        BUTTON_APP_SETTINGS_READ_ARTICLE            ("Pk_ReadArticle_AppStgs"),

        BUTTON_GENERAL_SETTINGS_SUBSCRIPTIONS       ("Pk_BuyNN"),
        BUTTON_SUBSCRIPTION_SUBSCRIBE               ("Pk_Subscribe_Subscription"),
        BUTTON_SUBSCRIPTION_CANCEL_CANCEL           ("Pk_Cancel_Cancel"),
        BUTTON_ABOUT_CONTENT_FILTER                 ("CustmContnFltrs_info"),
        BUTTON_READ_ARTICLE_APP_SETTINGS            ("St_MoreLess_AppStgs"),
        BUTTON_BUY_NN                               ("Pk_BuyNN"),
        BUTTON_MANAGE_INSTALLS                      ("Pk_ManageInstalls_Ellip"),
        BUTTON_MANAGE_LOCATIONS                     ("Pk_ManageLocations_Ellip"),
        BUTTON_TROUBLESHOOTING                      ("Pk_Troubleshooting_Ellip"),

        BUTTON_SOCIAL_MEDIA_BLOCK_ALL               ("Pk_BlockAll_SocMedia"),
        BUTTON_SOCIAL_MEDIA_BLOCK_UNPROTECTED       ("Pk_BlockUnsprtd_SocMedia"),
        BUTTON_SOCIAL_MEDIA_HELP                    ("Pk_HelpMe_SocMedia"),
        BUTTON_SOCIAL_MEDIA_HOW                     ("Pk_HowItWrks_SocMedia"),

        SCROLL_FEEDS                                ("Scr_Feed"),

        TOGGLE_CATEGORY_SETTINGS_SETTING            ("St_Filt_FiltSetScr"),
        TOGGLE_STD_RULES_SAFE_SEARCH                ("Tg_SafeSrch"),
        TOGGLE_STD_RULES_PROFANITY_MASK             ("Tg_ProfanityMask"),
        TOGGLE_STD_RULES_REMV_PROT                  ("Tg_AppRemvProt"),
        TOGGLE_STD_RULES_ANDROID_SETTINGS           ("Tg_AndrdStngs"),
        TOGGLE_WEEKLY_UNLIMITED                     ("Tg_SetUnlmtd_WklyScrTime"),
        TOGGLE_SET_UNLIMITED_TODAY_SCREEN_TIME      ("Tg_SetUnlmtd_TodayScrTime"),
        TOGGLE_SOCIAL_MEDIA_APP                     ("St_AlwBlckPrtct_SocMedia"),
        TOGGLE_SOCIAL_MEDIA_OTHER                   ("St_AlwBlck_SocMedia"),

        START_AUTH                                   ("StartAuth"),

        PLATFORM_STORE_PURCHASE_SUCCEEDED            ("PlatformStorePurchaseSucceeded"),
        PLATFORM_STORE_PURCHASE_FAILED               ("PlatformStorePurchaseFailed"),
        RECEIPT_UPLOAD_FAILED                        ("ReceiptUploadFailed"),
        RECEIPT_UPLOAD_SUCCEEDED                     ("ReceiptUploadSucceeded"),

        /**
         * These tags go through sendEventWhenFirst. The attribute manager strips the "FiredEvent"
         * prefix by cutting each name at the word "First", so a tag used there must contain it.
         */
        FIRST_ADJUST_SCR_TIME                       ("FirstAdjustScrTime"),
        FIRST_APPLY_RULES                           ("FirstApplyRules"),
        FIRST_BLOCK_ALERT                           ("FirstBlockAlert"),
        FIRST_BLOCK_APP                             ("FirstBlockApp"),
        FIRST_USE_SCHEDULE                          ("FirstUseSchedule"),
        FIRST_USE_TIMER                             ("FirstUseTimer"),
        FIRST_VISIT_SCHEDULE                        ("FirstVisitSchedule"),
        CONNECTED_STATUS                            ("ConnectedStatus"),
        SIGN_IN_FIRST_TIME                          ("SignInFirstTime"),
        SIGN_IN                                     ("SignIn"),

        STATE_SCHEDULE                              ("St_Schedule"),
        STATE_WEBSITE_SETTINGS                      ("St_AlwBlk_SiteStgsScr")
    }
    // @formatter:on

    interface ServerAttributeManager {
        /**
         * Records that the tag has fired, queueing it for the server unless it is already cached
         * as present.
         */
        fun setSingleAttribute(userId: String, tag: String)
        /**
         * Answers only from the local cache, so it returns false for every tag until a sync has
         * seen that tag on the server.
         */
        fun hasSingleAttribute(userId: String, tag: String): Boolean
    }

    /**
     * tagsOnServer caches prefixed names known to exist on the server, and tagsToSend holds
     * unprefixed tags still to check. While attributesDisposable is non-null a request chain is
     * running and sync does nothing. The subscribe callbacks set it back to null after either
     * success or error.
     */
    private val singleAttributeManagerImpl = object : ServerAttributeManager {
        val tagsOnServer = mutableSetOf<String>()
        val tagsToSend = mutableSetOf<String>()
        var attributesDisposable: Disposable? = null

        private fun composeId(userId: String, tag: String): String {
            return userId + "." + tag
        }

        // Because tagsToSend is a set, queueing the same tag twice before a sync leaves a single
        // entry.
        override fun setSingleAttribute(userId: String, tag: String) {
            val prefixedTag = "FiredEvent" + tag

            if (!tagsOnServer.contains(prefixedTag)) {
                tagsToSend.add(tag)
                sync()
            }
        }

        override fun hasSingleAttribute(userId: String, tag: String): Boolean {
            return tagsOnServer.contains("FiredEvent" + tag)
        }

        // Runs only when no request is in flight, at least one tag is pending, and the current
        // parent has a groupId. Otherwise the tags stay in tagsToSend until a later call.
        private fun sync() {
            if (attributesDisposable == null && tagsToSend.isNotEmpty() && parent?.groupId != null) {
                // This is a snapshot of the pending tags with the prefix added. Tags queued while
                // the request runs are not part of this round.
                val prefixedTags = tagsToSend.map { "FiredEvent" + it }

                // First asks the server which of the prefixed attributes already exist.
                attributesDisposable = NetNannyApi.AccountAttributesApi.getAccountAttributes(ParentController.groupId!!, prefixedTags)
                    .subscribeOn(Schedulers.io())
                    .doOnError {
                        // Schedules another sync after the delay. By the time it runs, the
                        // subscribe callback has cleared attributesDisposable, so the retry is not
                        // blocked.
                        delay(1000 * 60 * 1) {
                            sync()
                        }
                    }
                    .doOnSuccess {
                        // These are the prefixed names the server already holds.
                        val existingTags = it.attributes.map { it.name }

                        tagsOnServer += existingTags

                        existingTags.forEach {
                            // Cutting at "First" removes the prefix. For example,
                            // "FiredEventFirstBlockApp" gives index 10 and leaves "FirstBlockApp".
                            // This works because "FiredEvent" itself does not contain "First".
                            tagsToSend.remove(it.substring(it.indexOf("First")))
                        }

                        // Missing tags are the ones the server does not hold yet. Each is sent as
                        // an analytics event now and then written to the server below.
                        val missing = prefixedTags.filter { !existingTags.contains(it) }
                        val missingWithoutPrefix = missing.map { it.substring(it.indexOf("First")) }
                        // The events are sent only while a parent id exists. Without one, these
                        // tags remain in tagsToSend.
                        parent?.id?.let { parentId ->
                            missingWithoutPrefix.forEach { tag ->
                                sendTag(parentId, tag)
                                tagsToSend.remove(tag)
                            }
                        }

                        if (missing.isNotEmpty() && ParentController.groupId != null) {
                            // Marks every missing attribute on the server with the value "true",
                            // so later syncs find it in the first request.
                            attributesDisposable = NetNannyApi.AccountAttributesApi.setAccountAttributes(ParentController.groupId!!, missing.map { Pair(it, "true") }.toMap())
                                .subscribeOn(Schedulers.io())
                                .doOnError {
                                    // On error, the write is retried by a full sync after the same
                                    // delay.
                                    delay(1000 * 60 * 1) {
                                        sync()
                                    }
                                }
                                .doOnSuccess { sync() }
                                .subscribe { _, _ -> attributesDisposable = null }
                        }
                    }
                    .subscribe { _, _ -> attributesDisposable = null }
            }
        }

    }

    /**
     * Each entry is an event tag with its optional properties. sendOtherEvent queues null instead
     * of an array.
     */
    private val tagsToPush = LinkedBlockingQueue<Pair<String, Array<out Property>?>>()
    /**
     * Holds one-time tags that are waiting for a parent before they reach the attribute manager.
     */
    private val firstTagsToPush = LinkedBlockingQueue<String>()
    /**
     * Holds user attributes that are waiting for a parent before they go out through
     * sendAttribute.
     */
    private val attributesToPush = LinkedBlockingQueue<Property>()

    // Each byte of the Android ID is duplicated before deriving a name-based UUID
    private val deviceId = try {
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )
            .toByteArray()
            .fold<MutableList<Byte>>(mutableListOf()) { acc, byte -> acc.add(byte); acc.add(byte); acc }
            .toByteArray()
        // nameUUIDFromBytes gives a name-based (MD5) UUID, so the same Android ID always yields
        // the same upper-case ID string.
        UUID.nameUUIDFromBytes(androidId).toString().toUpperCase(Locale.getDefault())
    } catch (e: Exception) {
        "00000000-0000-0000-0000-000000000000"
    }

    /**
     * Sent with the sign-in events and appended to the SignedInBeforeOnDevice backend attribute.
     */
    private val deviceIdProperty = Property("DeviceID", deviceId)
    /**
     * Queued as a user attribute on each successful sign-in.
     */
    private val parentSignedInAppAndroidProperty = Property("ParentSignedInAppAndroid", "True")
    /**
     * This is the deepest scroll position already reported. Only deeper positions can trigger a
     * new SCROLL_FEEDS event.
     */
    private var maxScrollPos = 0
    private val scrollFeedsSubject = BehaviorSubject.create<Int>()
        .also {
            // The delay and debounce hold back a burst of positions until five seconds pass with
            // no new position, and the last filter rechecks against a maximum that may have risen
            // meanwhile. For example, with maxScrollPos 0, positions 3, 7 and 12 in quick
            // succession send one event with MaxScrollDepth "12". A later position of 10 is then
            // dropped by the first filter.
            it
                .filter { it > maxScrollPos }
                .delay(5000, TimeUnit.MILLISECONDS)
                .debounce(5000, TimeUnit.MILLISECONDS)
                .filter { it >= maxScrollPos }
                .subscribe {
                    maxScrollPos = it
                    sendEvent(Event.SCROLL_FEEDS, Property("MaxScrollDepth", it.toString()))
                }
        }

    /**
     * Lets the next feed session report scroll depth again from zero.
     */
    fun resetMaxScrollPos() {
        maxScrollPos = 0
    }

    /**
     * Feeds a scroll position into the pipeline above; the event is sent later, if at all.
     */
    fun consumeFeedScroll(position: Int) {
        scrollFeedsSubject.onNext(position)
    }

    /**
     * Turns the license into two user properties, CustomerType and FeatureSet. For example, TRIAL
     * with ACTIVE gives "Trial" and "Lite". Any paid type that is EXPIRED gives "PaidExpired" and
     * "Lite".
     */
    private fun processCustomerTypeAttributes(licenseType: LicenseType, licenseStatus: LicenseStatus) {
        when {
            licenseType == LicenseType.FREE && licenseStatus == LicenseStatus.EXPIRED -> "FreeExpired"
            licenseType == LicenseType.FREE && licenseStatus == LicenseStatus.ACTIVE -> "Free"
            licenseType == LicenseType.TRIAL && licenseStatus == LicenseStatus.EXPIRED -> "TrialExpired"
            licenseType == LicenseType.TRIAL && licenseStatus == LicenseStatus.ACTIVE -> "Trial"
            // Any type other than FREE or TRIAL counts as paid. A status other than EXPIRED or
            // ACTIVE reaches else, so no CustomerType is queued, while FeatureSet still is.
            listOf(LicenseType.FREE, LicenseType.TRIAL).contains(licenseType).not() && licenseStatus == LicenseStatus.EXPIRED -> "PaidExpired"
            listOf(LicenseType.FREE, LicenseType.TRIAL).contains(licenseType).not() && licenseStatus == LicenseStatus.ACTIVE -> "Paid"
            else -> null
        }?.let {
            setAdditionalUserProperty(Property("CustomerType", it))
        }

        when {
            // EXPIRED is checked before FREE, so FREE with EXPIRED gives "Lite" and not "Free".
            licenseStatus == LicenseStatus.EXPIRED || licenseType == LicenseType.TRIAL -> "Lite"
            licenseType == LicenseType.FREE -> "Free"
            else -> "Premium"
        }.let {
            setAdditionalUserProperty(Property("FeatureSet", it))
        }
    }

    /**
     * Appends userID, upper-cased, and EventSource "Android" after the caller's properties. The
     * tag is logged and then sent to both Appboy and Amplitude with the same property set.
     */
    private fun sendTag(userId: String, tag: String?, vararg props: Property) {
        val allProps = arrayOf(
            *props,
            Property("userID", userId.toUpperCase(Locale.getDefault())),
            Property("EventSource", "Android")
        )

        logTag(tag, *allProps)

        val appboyProperties = AppboyProperties()
        allProps.forEach {
            appboyProperties.addProperty(it.key, it.value)
        }
        Appboy.getInstance(context).logCustomEvent(tag, appboyProperties)

        val amplitudeProperties = JSONObject()

        allProps.forEach {
            // JSONObject.put replaces an existing key, so a caller property named userID or
            // EventSource is replaced by the appended value.
            amplitudeProperties.put(it.key, it.value)
        }

        Amplitude.getInstance().logEvent(tag, amplitudeProperties)
    }

    private fun logTag(tag: String?, vararg props: Property) {
        // Builds one log entry with the tag on the first line and one "key:value" line per
        // property, for example "SignIn\nDeviceID:…\nuserID:…". A null tag prints as "null".
        Logger.log(this, props.fold("$tag", { acc, property -> "$acc\n" + property.key + ":" + property.value }))
    }

    /**
     * Queues a free-form tag with no properties. It is sent at the next flush that has a parent.
     */
    fun sendOtherEvent(tag: String) {
        tagsToPush.add(tag to null)
        flush()
    }

    fun sendEvent(event: Event, vararg props: Property) {
        tagsToPush.add(event.tag to props)
        flush()
    }

    /**
     * The contains check only prevents duplicates inside the queue. Whether the event was ever
     * fired before is decided later by the attribute manager.
     */
    fun sendEventWhenFirst(event: Event) {
        if (!firstTagsToPush.contains(event.tag)) {
            firstTagsToPush.add(event.tag)
            flush()
        }
    }

    /**
     * Skips the queues and the parent, sending at once from the io scheduler with the groupId as
     * the userID property. If the server lacks the FiredEvent attribute for eventFirst, eventFirst
     * is sent and the attribute is set to "true". Otherwise the ordinary event is sent.
     */
    fun sendEventAlternative(groupId: String, eventFirst: Event, event: Event, vararg props: Property) {
        NetNannyApi.AccountAttributesApi.getAccountAttributes(groupId, listOf("FiredEvent${eventFirst.tag}"))
            .subscribeOn(Schedulers.io())
            .flatMap {
                if (it.attributes.isEmpty()) {

                    sendTag(groupId, eventFirst.tag, *props)
                    NetNannyApi.AccountAttributesApi.setAccountAttributes(groupId, mapOf("FiredEvent${eventFirst.tag}" to "true"))
                } else {
                    sendTag(groupId, event.tag, *props)
                    Single.just(Unit)
                }
            }.subscribe({ }, { Logger.logError(this, "Error: ${it.message}") })
    }

    /**
     * Does nothing without a parent. With one, it drains the queues in order: events, then
     * one-time tags, then attributes.
     */
    private fun flush() {
        parent?.let {
            tagsToPush.forEach { (tag, props) ->
                if (props == null) {
                    sendTag(it.id, tag)
                } else {
                    sendTag(it.id, tag, *props)
                }
            }
            tagsToPush.clear()
            firstTagsToPush.forEach { tag ->
                singleAttributeManagerImpl.setSingleAttribute(it.id, tag)
            }
            firstTagsToPush.clear()
            attributesToPush.forEach {
                sendAttribute(it)
            }
            attributesToPush.clear()
        }
    }

    /**
     * If Appboy has no current user the attribute is skipped there, but Amplitude still records it
     * through identify.
     */
    private fun sendAttribute(property: Property) {
        val user = Appboy.getInstance(context).currentUser

        user?.setCustomUserAttribute(property.key, property.value)

        Amplitude.getInstance().identify(Identify().set(property.key, property.value))
    }

    private fun setUserHasEvent(userId: String, tag: String) {
        singleAttributeManagerImpl.setSingleAttribute(userId, tag)
    }

    /**
     * The property is held until a parent exists, then set on both services by flush.
     */
    fun setAdditionalUserProperty(property: Property) {
        attributesToPush.add(property)
        flush()
    }

    /**
     * Keeps a comma-separated list in one backend attribute. If the stored value is "iOS" and the
     * value is "Android", the new value is "iOS,Android". A blank stored value becomes "Android".
     * If the stored string already contains the value as a substring, nothing is written.
     */
    fun updateBackendProperty(groupId: String, key: String, value: String) {
        NetNannyApi.AccountAttributesApi.getAccountAttributes(groupId, listOf(key))
            .subscribeOn(Schedulers.io())
            .flatMap {
                val attribute = it.attributes.firstOrNull()?.value ?: ""

                if (!attribute.contains(value)) {
                    val updatedSignInBeforeOnDevice =
                        if (attribute.isBlank()) {
                            value
                        } else {
                            "$attribute,$value"
                        }

                    NetNannyApi.AccountAttributesApi.setAccountAttributes(groupId, mapOf(key to updatedSignInBeforeOnDevice))
                } else {
                    // No write is needed here, so a completed Single keeps the flatMap chain
                    // uniform.
                    Single.just(Unit)
                }
            }
            .subscribe({ }, { Logger.logError(this, "Error: ${it.message}") })
    }


    /**
     * Switches Appboy, AppsFlyer and Amplitude to the upper-cased parent id. The parent is then
     * set before the license properties are queued, so their flush and the final flush send
     * everything queued so far under this parent. An exception before the assignment leaves the
     * previous parent in place.
     */
    fun login(parent: Parent) {
        try {
            val appboy = Appboy.getInstance(context)
            appboy.changeUser(parent.id.toUpperCase(Locale.getDefault()))
            AppsFlyerLib.getInstance().setCustomerIdAndLogSession(parent.id.toUpperCase(Locale.getDefault()), context)
            Amplitude.getInstance().setUserId(parent.id.toUpperCase(Locale.getDefault()))
            this.parent = parent
            processCustomerTypeAttributes(parent.licenseType.toLicenseType(), parent.licenseStatus.toLicenseStatus())
            flush()
        } catch (e: Exception) {
            Logger.logError(this, "Error: ${e.message}")
        }
    }

    /**
     * Only the parent and the Amplitude user are cleared. Later events stay queued until the next
     * login.
     */
    fun logout() {
        parent = null
        Amplitude.getInstance().setUserId(null)
    }

    /**
     * Works from the parent's groupId, not from the parent set by login. The sign-in event goes
     * out at once, while the ParentSignedInAppAndroid attribute waits for a parent.
     */
    fun signInSuccess(parent: Parent) {
        try {
            sendEventAlternative(parent.groupId, Event.SIGN_IN_FIRST_TIME, Event.SIGN_IN, deviceIdProperty)
            setAdditionalUserProperty(parentSignedInAppAndroidProperty)
            updateBackendProperty(parent.groupId, "SignedInBeforeOnPlatform", "Android")
            updateBackendProperty(parent.groupId, "SignedInBeforeOnDevice", deviceIdProperty.value)
        } catch (e: Exception) {
            Logger.logError(this, "Error: ${e.message}")
        }
    }

    /**
     * Set by login and cleared by logout. flush and the attribute manager deliver only while it is
     * non-null.
     */
    private var parent: Parent? = null
}
