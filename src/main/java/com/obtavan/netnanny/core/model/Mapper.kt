/*
 * Converts objects from the API model package into this package's core models, with one toApi
 * function for converting a time block back. Each fromApi builds a fresh core object and copies
 * fields into it inside also, often replacing a missing value with an empty string, zero or false.
 * Nested data goes through the other converters here. User.fromApi passes the user's id down to
 * the device, location, rule and settings converters, and PublishEvent.fromApi reads the event
 * path and converts only the payload that event carries. Lists become realm lists through
 * toRealmList, and a null list stays null.
 */
package com.obtavan.netnanny.core.model

import com.obtavan.netnanny.api.model.AlertSettings
import com.obtavan.netnanny.api.model.Screen
import com.obtavan.netnanny.core.formatAsTimeString
import com.obtavan.netnanny.core.parseTimeBlockStartTime
import com.obtavan.netnanny.core.toDate
import com.obtavan.netnanny.core.toRealmList
import java.util.Date

/**
 * The requester id comes from the API userId. The time comes from lastUpdate and stays null when
 * lastUpdate is absent.
 */
fun com.obtavan.netnanny.api.model.AccessRequest.fromApi() =
    AccessRequest().also {
        it.id = id
        it.time = lastUpdate?.toDate()
        it.param = param
        it.reason = reason
        it.type = type
        it.requesterUserId = userId
    }

fun com.obtavan.netnanny.api.model.HistoryLocation.fromApi(forcedUserId: String? = null) =
    HistoryLocation().also {
        // Falls back from the API id to forcedUserId, then to an empty string. For example, a null
        // id with forcedUserId "u1" gives the id "u1".
        it.id = id?.toString() ?: forcedUserId ?: ""
        it.address = address
        it.accuracy = accuracy
        it.action = action
        // Missing coordinates become 0f, which cannot be told apart from a real zero coordinate.
        it.latitude = latitude?.toFloat() ?: 0f
        it.longitude = longitude?.toFloat() ?: 0f
        it.deviceId = deviceId
        it.friendlyName = friendlyName
        it.namedLocationId = namedLocationId?.toString()
        // time holds epoch milliseconds taken from the Date, while endTime stays a Date.
        it.time = trackDate?.toDate()?.time
        it.endTime = endTime?.toDate()
        it.speed = speed
        // A non-null forcedUserId overrides the userId sent by the API. User.fromApi passes the
        // user's id here for latestLocation, but the push path calls this without one.
        it.userId = forcedUserId ?: userId
    }

/**
 * The owning user is the childId given by the caller, not a field of the API object. The numeric
 * ids are turned into strings.
 */
fun com.obtavan.netnanny.api.model.ApplicationSetting.fromApi(childId: String) =
    ApplicationSetting().also {
        it.id = id.toString()
        it.log = log
        it.isCustomizable = isCustomizable
        it.mask = mask
        it.action = action
        it.applicationId = applicationId.toString()
        it.modeId = modeId
        it.userId = childId
    }

fun com.obtavan.netnanny.api.model.BlockableApplication.AssociatedApplication.fromApi() =
    AssociatedApplication().also {
        it.packageOrBundleId = packageOrBundleId
        it.enLabel = en.label
    }

/**
 * Id and groupId come from the first entry in users, so users must be non-null and non-empty, or
 * this throws. Missing license fields become an empty string or 0.
 */
fun com.obtavan.netnanny.api.model.AuthenticateParentResponse.fromApi() =
    Parent().also {
        it.id = users!![0].id
        it.groupId = users!![0].groupId
        it.licenseType = licenseType ?: ""
        it.licenseStatus = licenseStatus ?: ""
        it.seatCount = seatCount ?: 0
        it.childrenCount = childrenCount ?: 0
        it.authId = authId ?: ""
    }

fun com.obtavan.netnanny.api.model.BlockableApplication.fromApi() =
    BlockableApplication().also {
        it.id = id.toString()
        it.iconUrl = iconUrl
        it.isSocialMediaApplication = isSocialMediaApplication ?: false
        it.storeUrl = storeUrl
        it.label = label
        it.packageOrBundleId = packageOrBundleId
        it.platform = platform
        // The inner it shadows the outer one and converts each associated application with the
        // converter above.
        it.associatedApplications = associatedApplications?.map { it.fromApi() }?.toRealmList()
    }

fun com.obtavan.netnanny.api.model.Category.fromApi() =
    Category().also {
        it.id = id.toString()
        it.description = description
        it.visible = visible
    }

fun com.obtavan.netnanny.api.model.CustomCategory.fromApi() =
    CustomCategory().also {
        it.id = id.toString()
        it.description = description
        it.groupId = groupId
        // A phrase comes as the list of its words, as the API sends it
        it.keywords = keywords?.map { (it as? List<*>)?.joinToString(" ") ?: it.toString() }?.toRealmList()
        // Each URL entry is kept as its toString text.
        it.urls = urls?.map { it.toString() }?.toRealmList()
    }

fun com.obtavan.netnanny.api.model.CategorySetting.fromApi() =
    CategorySetting().also {
        it.id = id.toString()
        it.action = action
        it.isCustomizable = isCustomizable
        it.categoryId = categoryId.toString()
        it.log = log
        it.mask = mask
        it.modeId = modeId
    }

fun com.obtavan.netnanny.api.model.PackageInfo.Data.fromApi() =
    PackageInfo().also {
        // The id joins the android and ios values, with "" + forcing string concatenation. For
        // example, "a" and "b" give "ab", and a null part appears as the text null.
        it.id = "" + android + ios
        it.android = android
        it.ios = ios
        it.category = category
        it.description = description
        it.logo = logo
        it.name = name
        it.ratingBadges = ratingBadges?.toRealmList()
        it.reviewed = reviewed
        it.reviewUrl = reviewUrl
        it.reviewUrlText = reviewUrlText
    }

fun com.obtavan.netnanny.api.model.DeviceApplication.fromApi() =
    DeviceApplication().also {
        it.id = id.toString()
        it.applicationId = applicationId.toString()
        it.description = description
        it.deviceId = deviceId
        it.iconUrl = iconUrl
        it.storeUrl = storeUrl
        // installed is used without a null check, so it must be present.
        it.installDate = installed.toDate()
        it.packageOrBundleId = packageOrBundleId
        it.platform = platform
        it.label = label
        it.installedVersion = installedVersion
    }

/**
 * The same API Event can become an AlertEvent or a SearchEvent, and the push handler below chooses
 * which. The event type is the name mapped through toEventType and then its string, or "" when
 * either step yields null.
 */
fun com.obtavan.netnanny.api.model.Event.fromApiToAlertEvent() =
    AlertEvent().also {
        it.id = id.toString()
        it.deviceId = deviceId
        it.userId = userId
        it.time = time?.toDate()?.time
        it.eventType = eventName?.toEventType()?.string ?: ""
        it.categoryIds = details?.categoryIds?.toRealmList()
        it.url = details?.url
    }

fun com.obtavan.netnanny.api.model.Event.fromApiToSearchEvent() =
    SearchEvent().also {
        it.id = id.toString()
        it.deviceId = deviceId
        it.userId = userId
        it.time = time?.toDate()?.time
        it.engine = details?.engine
        // Search terms go through extractSearchTerms here, unlike the FeedItem converter, which
        // copies them as they are.
        it.searchTerms = details?.searchTerms?.extractSearchTerms()?.toRealmList()
    }

fun com.obtavan.netnanny.api.model.FeedItem.fromApi() =
    FeedItem().also {
        // The creation timestamp serves as both id and time, so two items created at the same
        // timestamp share an id. A missing timestamp gives the id "" and the time 0.
        it.id = createTimestamp?.toString() ?: ""
        it.time = createTimestamp ?: 0
        it.deviceId = deviceId
        it.expireEpochInSeconds = expireEpochInSeconds
        it.itemType = itemType ?: ""
        it.userId = userId
        it.action = details?.action
        // Each nested application is converted by FeedItem.Application.fromApi below.
        it.applications = details?.applications?.map { it.fromApi() }?.toRealmList()
        it.beginTime = details?.beginTime?.toDate()
        it.categoryIds = details?.categoryIds?.toRealmList()
        it.currentModeId = details?.currentModeId
        it.datetime = details?.datetime?.toDate()
        it.endTime = details?.endTime?.toDate()
        it.engine = details?.engine
        it.explanationText = details?.explanationText
        it.iconUrl = details?.iconUrl
        it.installed = details?.installed?.toDate()
        it.label = details?.label
        it.namedLocationId = details?.namedLocationId
        it.nextTransitionTime = details?.nextTransitionTime?.toDate()
        it.packageOrBundleId = details?.packageOrBundleId
        it.params = details?.param
        it.reason = details?.reason
        it.registrationStep = details?.registrationStep
        it.requestId = details?.requestId
        it.searchTerms = details?.searchTerms?.toRealmList()
        it.type = details?.type
        it.url = details?.url
        it.title = details?.title
        it.adviceUrl = details?.adviceUrl
        it.linkText = details?.linkText
    }

fun com.obtavan.netnanny.api.model.FeedItem.Application.fromApi() =
    FeedItemApplication().also {
        // A missing id becomes an empty string.
        it.id = id?.toString() ?: ""
        it.iconUrl = iconUrl
        it.isGroup = isGroup
        it.label = label
        it.packageOrBundleId = packageOrBundleId
        it.platform = platform
        it.storeUrl = storeUrl
    }

/**
 * The entry and exit flags come from the first alert setting whose namedLocationId matches this
 * id, and childrenIds collects the userId of every match. For example, two matches for users a and
 * b, the first with entry true and exit false, give enter true, exit false and childrenIds [a, b].
 * The push path passes an empty list, which gives false, false and no children.
 */
fun com.obtavan.netnanny.api.model.NamedLocation.fromApi(alertSettings: List<AlertSettings>) =
    NamedLocation().also {
        it.id = id.toString()
        it.name = name
        it.action = action
        it.accuracy = accuracy
        it.address = address
        it.latitude = latitude.toFloat()
        it.longitude = longitude.toFloat()
        it.enter = (alertSettings.firstOrNull { it.namedLocationId == id })?.entry ?: false
        it.exit = (alertSettings.firstOrNull { it.namedLocationId == id })?.exit ?: false
        it.childrenIds = alertSettings.filter {it.namedLocationId == id}.map { it.userId }.toRealmList()
    }

fun com.obtavan.netnanny.api.model.PublishEvent.fromApi(): PublishEvent {
    fun socialMediaAllUpdated(): PublishEvent {
        // Entries from the protected list get isApplication true and entries from the unsupported
        // list get false. A null list stays null.
        val protectedSettings = protectedSocialMediaSettings?.map { it.fromApi(userId, true) }
        val unprotectedSettings =
            unsupportedSocialMediaSettings?.map { it.fromApi(userId, false) }

        return PublishEvent.SocialMediaSettingsAllUpdatedEvent(
            userId,
            protectedSettings,
            unprotectedSettings
        )
    }

    // The event path selects the PublishEvent subtype. Payload fields read with !! must be present
    // for that event, or the call throws, and any path not listed throws "Unknown push event".
    return when (event) {
        "/category_setting/delete" -> PublishEvent.CategorySettingsDeletedEvent(categorySettings!!.map { it.fromApi() })
        "/url_setting/add" -> PublishEvent.WebsiteSettingsAddedEvent(
            userId = userId,
            websiteSetting = websiteSettings?.map { it.fromApi() })
        "/device/add" -> PublishEvent.DeviceAddedEvent(device!!.currentUserId!!)
        "/user/screen_time_update" -> PublishEvent.ScreenTimeAddedEvent(
            userId,
            totalSumInSeconds ?: 0,
            active ?: false,
            usageDate?.toDate() ?: Date()
        )
        "/user/social_media_settings/allow_unsupported",
        "/user/social_media_settings/allow_all",
        "/user/social_media_settings/block_all",
        "/user/social_media_settings/block_unsupported" -> socialMediaAllUpdated()
        "/category_setting/set" ->
            PublishEvent.CategorySettingsChangedEvent(
                userId,
                categorySettings?.map { it.fromApi() })
        "/user/social_media_settings/set" ->
            PublishEvent.SocialMediaSettingUpdatedEvent(socialMediaSetting!!.fromApi(userId, true))
        "/url_setting/delete" ->
            PublishEvent.WebsiteSettingsDeletedEvent(websiteSettings?.map { it.fromApi() })
        "/group/new_feed_item" -> PublishEvent.FeedItemEvent(feedItem!!.fromApi())
        "/request_access/grant",
        "/request_access/deny" -> PublishEvent.AccessRequestFinishedEvent(accessRequest!!.firstOrNull()!!.fromApi())
        "/device/mode_switch" -> PublishEvent.DeviceModeSwitchEvent(
            currentUserId!!
        )
        "license_change" -> PublishEvent.LicenseChangedEvent(
            license!!.seatCount ?: 0,
            license!!.licenseStatus!!,
            license!!.licenseType!!
        )
        "/custom_category/delete" -> PublishEvent.CustomCategoryDeletedEvent(categoryId!!.toString())
        "/custom_category/update" -> PublishEvent.CustomCategoryUpdatedEvent(customCategories?.map { it.fromApi() })
        "/user/device_event_add" -> {
            // Only an event name equal to the SEARCH type string yields a search event. Any other
            // name, including a null deviceEvent, goes to the alert branch, where !! throws if
            // deviceEvent is null.
            if (deviceEvent?.eventName == EventType.SEARCH.string) {
                PublishEvent.SearchEventAddedEvent(userId, deviceEvent!!.fromApiToSearchEvent())
            } else {
                PublishEvent.AlertEventAddedEvent(userId, deviceEvent!!.fromApiToAlertEvent())
            }
        }
        "/schedule/update" -> PublishEvent.ScheduleChangedEvent(userId, timeBlocks?.map { it.fromApi() })
        "/named_location/add" -> PublishEvent.NamedLocationAddedEvent(namedLocations?.map { it.fromApi(emptyList()) })
        "/user/parental_mode/add" -> PublishEvent.ParentalModeAddedEvent(
            parentalModes!![0].userId!!,
            parentalModes!![0].modeId!!
        )
        "/custom_category/add" -> PublishEvent.CustomCategoryAddedEvent(customCategories?.map { it.fromApi() })
        "/user/location_add" -> PublishEvent.LocationAddedEvent(userId, location!!.fromApi())
        "/user/add" -> PublishEvent.UserAddedEvent(user!!.id)
        "/named_location/delete" -> PublishEvent.NamedLocationDeletedEvent(namedLocationId!!.toString())
        "/user/youtube_data_add" -> PublishEvent.YoutubeSeenEvent(userId, youtubeEvent!!.fromApi())
        "/device/delete" -> PublishEvent.DeviceDeletedEvent(deviceId!!)
        "/named_location/update" -> PublishEvent.NamedLocationChangedEvent(namedLocations?.map { it.fromApi(emptyList()) })
        "/device/last_seen" -> PublishEvent.DeviceLastSeenChangedEvent(deviceId!!, lastSeen!!.toDate())
        "/user/delete" -> PublishEvent.UserDeletedEvent(userId)
        "/user/settings/update" -> PublishEvent.SettingsChangedEvent(userId, createCoreUserTimeSettings(userId, settings), settings!!.fromApi(userId))
        "/user/parental_mode/delete" -> PublishEvent.ParentalModeDeletedEvent(userId)
        "/app_setting/set" -> PublishEvent.ApplicationSettingsChangedEvent(userId, applicationSettings?.map { it.fromApi(userId) })
        "/user/update" -> PublishEvent.UserUpdatedEvent(
            UserBaseInfo().also {
                // The user id comes from the event itself, not from a nested user object.
                it.id = userId
                // The age arrives either as text or as a JSON number
                it.age = when (age) {
                    is String -> age.toInt()
                    else -> (age as Double).toInt()
                }
                it.gender = gender
                it.avatarId = avatarId
                it.name = name
            })
        "/request_access/add" -> PublishEvent.AccessRequestAddedEvent(accessRequest!!.firstOrNull()!!.fromApi())
        else -> throw Exception("Unknown push event")
    }
}

/**
 * The screens of every data entry are flattened in order into one list, and then each screen is
 * converted.
 */
fun com.obtavan.netnanny.api.model.SizzleScreens.fromApi() =
    SizzleScreens(this.data.flatMap { it.screens }.map {
        it.fromApi()
    })

/**
 * Sizes and colours are parsed from their API form. Each weight becomes true only when strictly
 * above 500, so 500 gives false and 600 gives true.
 */
fun Screen.fromApi() =
    SizzleScreens.Screen(
        imageUrl,
        SizzleScreens.Text(
            headerText,
            headerTextSize.parseSize(),
            headerTextLetterSpacing.parseSize(),
            headerTextWeight > 500.0f,
            headerTextColor.parseColor()
        ),
        headerBackgroundColor.parseColor(),
        SizzleScreens.Text(
            descriptionText,
            descriptionTextSize.parseSize(),
            descriptionTextLetterSpacing.parseSize(),
            descriptionTextWeight > 500.0f,
            descriptionTextColor.parseColor()
        ),
        SizzleScreens.Text(
            buttonText,
            buttonTextSize.parseSize(),
            buttonTextLetterSpacing.parseSize(),
            buttonTextWeight > 500.0f,
            buttonTextColor.parseColor()
        ),
        buttonBackgroundColor.parseColor(),
        backgroundColor.parseColor(),
        screenViewedTag,
        buttonTag
    )

/**
 * The id joins userId and appName. For example, "u1" and "Chat" give "u1Chat", so the same app
 * under the same user always maps to one id, whichever list it came from.
 */
fun com.obtavan.netnanny.api.model.SocialMediaSetting.fromApi(userId: String, isApplication: Boolean) =
    SocialMediaSetting().also {
        it.id = userId + appName
        it.appAction = appAction
        it.appName = appName
        it.iconUrl = iconUrl
        it.supportsProtection = supportsProtection ?: false
        it.userId = userId
        it.isApplication = isApplication
    }

/**
 * groupId comes from the caller, and the user's id is passed to each nested converter so that
 * rule, devices, location and settings carry it.
 */
fun com.obtavan.netnanny.api.model.User.fromApi(groupId: String) =
    User().also {
        it.id = id
        it.groupId = groupId
        it.baseInfo = createCoreUserBaseInfo(this)
        it.currentRule = currentRule?.fromApi(id)
        it.devices = devices?.map { it.fromApi(id) }?.toRealmList()
        it.latestLocation = latestLocation?.fromApi(id)
        it.modes = modes?.map { it.fromApi() }?.toRealmList()
        it.settings = settings?.fromApi(id)
        it.status = createCoreUserStatus(this)
        it.timeBlocks = timeBlocks?.map { it.fromApi() }?.toRealmList()
        // The time settings are built from the raw API settings, not from the converted settings
        // above.
        it.timeSettings = createCoreUserTimeSettings(id, settings)
        // This reads it.timeSettings, which is set on the line before, so the two assignments must
        // keep this order.
        it.todayTime = createCoreUserTodayTime(id, latestAccumulatedScreenTime, it.timeSettings)
    }

fun com.obtavan.netnanny.api.model.UserBaseInfo.fromApi(id: String) =
    UserBaseInfo().also {
        it.id = id
        it.age = age
        it.avatarId = avatarId
        it.gender = gender
        it.name = name
    }

fun com.obtavan.netnanny.api.model.UserCurrentRule.fromApi(id: String) =
    UserCurrentRule().also {
        // The rule takes the user's id, so there is one current rule per user id.
        it.id = id
        it.durationInMinutes = durationInMinutes
        it.modeId = modeId ?: ""
        it.reason = reason ?: ""
        it.startTime = startTime
    }

fun com.obtavan.netnanny.api.model.UserDevice.fromApi(userId: String) =
    UserDevice().also {
        // A missing device id becomes an empty string.
        it.id = id ?: ""
        it.currentModeId = currentModeId
        it.currentUserId = currentUserId
        it.isConnected = isConnected
        it.lastKnownOffset = lastKnownOffset
        it.lastKnownTimezone = lastKnownTimezone
        it.lastSeen = lastSeen?.toDate()
        // time repeats lastSeen as epoch milliseconds, with 0L when the device has never been
        // seen.
        it.time = lastSeen?.toDate()?.time ?: 0L
        it.name = name
        it.platform = platform
        it.primaryForUserId = primaryForUserId
        it.primaryUserId = primaryUserId
        it.reason = reason
        it.created = created?.toDate()
        it.userId = userId
    }

fun com.obtavan.netnanny.api.model.UserMode.fromApi() =
    UserMode().also {
        it.id = id ?: ""
        it.isDefault = isDefault ?: false
        it.name = name ?: ""
        it.parentModeId = parentModeId
    }

/**
 * The settings object reuses the user's id. Any flag the API leaves null becomes false.
 */
fun com.obtavan.netnanny.api.model.UserSettings.fromApi(id: String) =
    UserSettings().also {
        it.id = id
        it.isForceSafeSearchEnabled = isForceSafeSearchEnabled ?: false
        it.isMaskProfanityEnabled = isMaskProfanityEnabled ?: false
        it.isRemovalProtectionEnabled = isRemovalProtectionEnabled ?: false
        it.isRequestsFromChildEnabled = isRequestsFromChildEnabled ?: false
        it.isBlockAndroidSettingsEnabled = isBlockAndroidSettings ?: false
    }

fun com.obtavan.netnanny.api.model.UserTimeBlock.fromApi() =
    UserTimeBlock().also {
        // A null id stays null instead of defaulting to an empty string.
        it.id = id?.let { it.toString() }
        it.days = days
        // Minutes become seconds, so 90 gives 5400. A missing duration gives 0.
        it.durationInSeconds = durationInMinutes?.let { it * 60 } ?: 0
        it.isDefault = isDefault?: false
        it.isRepeating = isRepeating
        it.modeId = modeId
        it.name = name
        // The start time text is parsed into a number, with 0 when it is absent.
        it.startTime = startTime?.parseTimeBlockStartTime() ?: 0
    }

/**
 * Integer division turns seconds back into minutes and drops any remainder, so 5430 gives 90. The
 * id, isDefault and isRepeating are always sent as null, and the start time is formatted back to
 * text.
 */
fun UserTimeBlock.toApi(): com.obtavan.netnanny.api.model.UserTimeBlock =
    com.obtavan.netnanny.api.model.UserTimeBlock(
        days,
        durationInSeconds / 60,
        id = null, isDefault = null, isRepeating = null,
        modeId = modeId,
        name = name,
        startTime = startTime.formatAsTimeString(),
    )

/**
 * videoData is read without a null check, so it must be present. A missing runtime becomes 0L.
 */
fun com.obtavan.netnanny.api.model.YoutubeSeen.fromApi() =
    YoutubeEvent().also {
        it.id = id.toString()
        it.deviceId = deviceId
        it.userId = userId
        it.time = time?.toDate()?.time
        it.instance = videoData.instance
        it.videoId = videoData.videoId
        it.runtime = videoData.runtime ?: 0L
        it.timepoint = videoData.timePoint
        it.beginTime = videoData.beginTime?.toDate()
        it.title = videoData.title
    }

/**
 * A missing action, top-level domain or mode id becomes an empty string, while log, mask and
 * isCustomizable are copied as they are.
 */
fun com.obtavan.netnanny.api.model.WebsiteSetting.fromApi() =
        WebsiteSetting().also {
            it.id = id.toString()
            it.action = action ?: ""
            it.isCustomizable = isCustomizable
            it.topLevelDomain = topLevelDomain ?: ""
            it.log = log
            it.mask = mask
            it.modeId = modeId ?: ""
        }
