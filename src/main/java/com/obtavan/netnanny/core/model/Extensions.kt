/*
 * Extension functions and properties that derive display and policy values from the app's model
 * types, plus the shared helper that reads an app's identifier from its package name or store URL.
 * Server strings are mapped to enum constants by exact, case-sensitive match; some converters
 * return null for an unknown value and others return a fixed default. License checks on Parent,
 * screen-time limits and time-block maths build on these converters and on core time helpers.
 * Device lookups always go through the first owner and its modes list. The only shared state is
 * the three precompiled regexes.
 */
package com.obtavan.netnanny.core.model

import com.obtavan.netnanny.core.getDayInWeekIndex
import com.obtavan.netnanny.core.getPassedTimeRelativeServer
import com.obtavan.netnanny.core.isTodayLocal
import com.obtavan.netnanny.core.parseTimeBlockStartTime
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import ru.escapetech.zift.parent.R
import java.util.Date
import kotlin.math.abs

private val appleStoreId = "https?://.*?apple.com/\\w+/app/.*?/id(\\d+)(?:$|\\?.*)".toRegex()
/**
 * Splits a number with an optional fraction from a unit of word characters, which may be empty:
 * "12.5pt" gives "12.5" and "pt".
 */
private val sizeRegex = "(\\d+(?:\\.\\d+)?)(\\w*)".toRegex()
/**
 * The pattern accepts any word characters, so a non-hex pair such as "zz" passes the regex, and
 * toInt(16) then throws NumberFormatException.
 */
private val colorRegex = "#(\\w{2})(\\w{2})(\\w{2})".toRegex()

/**
 * Keys each element by the selector. When two elements share a key, toMap keeps the later one.
 */
fun <K, V> List<V>.asMapBy(predicate: (V) -> K) =
        this.map { it -> predicate(it) to it }.toMap()

fun AlertEvent.isBlockEvent(): Boolean {
    return eventType == EventType.BLOCK.string
}

/**
 * A null platform becomes an empty string, which matches neither branch in obtainPackageId, so the
 * result is null.
 */
fun BlockableApplication.obtainPackageId(): String? =
        obtainPackageId(platform ?: "", packageOrBundleId, storeUrl)

/**
 * Copies every field listed below but swaps in the given action.
 */
fun CategorySetting.clone(action: String): CategorySetting {
    val modeSetting = CategorySetting()
    modeSetting.modeId = modeId
    modeSetting.mask = mask
    modeSetting.log = log
    modeSetting.categoryId = categoryId
    modeSetting.isCustomizable = isCustomizable
    modeSetting.id = id
    modeSetting.action = action
    return modeSetting
}

fun FeedItemApplication.packageId(): String? =
        obtainPackageId(platform ?: "", packageOrBundleId, storeUrl)

/**
 * A primitive becomes a one-element list. In an array, only primitive elements are kept and nested
 * objects, arrays and JsonNull are dropped. Any other element, including JsonNull, gives null.
 */
fun JsonElement.extractSearchTerms(): List<String>? {
    return when {
        this.isJsonPrimitive -> listOf(this.asString)
        this.isJsonArray -> this.asJsonArray.filterIsInstance<JsonPrimitive>().map { it.asString }
        else -> null
    }
}

/**
 * A FREE license never has premium access, whatever its status. Every other type needs an ACTIVE
 * status.
 */
fun Parent.hasPremiumAccess() = if (licenseType == LicenseType.FREE.string) false else licenseStatus == LicenseStatus.ACTIVE.string

/**
 * A FREE license is never reported as expired.
 */
val Parent.isExpired get() = licenseStatus == LicenseStatus.EXPIRED.string && licenseType != LicenseType.FREE.string

/**
 * Premium is tested with contains, so any type string that includes the PREMIUM string counts.
 */
val Parent.isSubscriptionAvailable
    get() = licenseType == LicenseType.FREE.string ||
            licenseType == LicenseType.TRIAL.string ||
            (licenseType.contains(LicenseType.PREMIUM.string) && licenseStatus == LicenseStatus.EXPIRED.string)

val Parent.isSubscriptionDisabled: Boolean
    get() {
        fun currentlyPremium() = licenseStatus == LicenseStatus.ACTIVE.string && licenseType.contains(LicenseType.PREMIUM.string)
        fun activatedOnGooglePlay() = providerId.isBlank() || providerId.contains("google")

        // True only for an active premium license that was activated elsewhere or is not owned by
        // this parent. For example, providerId "apple" gives true, while a blank providerId with
        // subscriptionOwner set gives false.
        return currentlyPremium() && (!activatedOnGooglePlay() || !subscriptionOwner)
    }

// Converts a CSS-like size ("12.5pt", "1.0em") to pixels.
fun String.parseSize(): Float {
    // The !! throws when the text does not match in full, e.g. "12 pt" with a space. Worked
    // values: "12.5pt" gives 12.5 × 0.75 = 9.375, "1.5em" gives 24, and a missing or unknown unit
    // keeps the number as it is.
    val res = sizeRegex.matchEntire(this)!!
    val (dimen, unit) = res.destructured
    val s = dimen.toFloat()
    val baseDimen = when (unit) {
        "pt" -> 0.75f
        "em", "rem" -> 1f * 16
        else -> 1f
    }
    return s * baseDimen
}

fun String.parseColor(): Int {
    val res = colorRegex.matchEntire(this)!!
    val (r, g, b) = res.destructured
    val red = (r.toInt(16) shl 16).toLong()
    val green = (g.toInt(16) shl 8).toLong()
    val blue = (b.toInt(16)).toLong()
    // This is a Long literal, so the OR happens in Long and toInt keeps the low 32 bits as an
    // opaque ARGB value. "#FF8000" becomes 0xFFFF8000, which is -32768 as an Int.
    val alpha = 0xff000000

    return (alpha or red or green or blue).toInt()
}

/**
 * Returns null when no badge string equals the input exactly.
 */
fun String.toBadge(): Badge? {
    return Badge.values().firstOrNull { it.string == this }
}

fun String.toContentAction(): ContentAction {
    return ContentAction.values().firstOrNull { it.string == this } ?: ContentAction.INACTIVE
}

fun String.toContentType(): ContentType? {
    return ContentType.values().firstOrNull { it.description == this }
}

fun String.toDevicePlatform(): DevicePlatform {
    return DevicePlatform.values().firstOrNull { it.string == this } ?: DevicePlatform.OTHER
}

fun String.toEventType(): EventType? {
    return EventType.values().firstOrNull { it.string == this }
}

fun String.toGender(): Gender? {
    return Gender.values().find { it.string == this }
}

/**
 * An unknown status counts as EXPIRED, so hasPremiumAccess is false for it.
 */
fun String.toLicenseStatus(): LicenseStatus {
    return LicenseStatus.values().firstOrNull { it.string == this } ?: LicenseStatus.EXPIRED
}

/**
 * An unknown type string falls back to TRIAL.
 */
fun String.toLicenseType(): LicenseType {
    return LicenseType.values().firstOrNull { it.string == this } ?: LicenseType.TRIAL
}

fun String.toModeKind(): ModeKind {
    return ModeKind.values().firstOrNull { it.string == this } ?: ModeKind.UNKNOWN
}

fun String.toRequestType(): RequestType {
    return RequestType.values().firstOrNull { it.string == this } ?: RequestType.UNKNOWN
}

fun String.toRuleType(): RuleReason {
    return RuleReason.values().firstOrNull { it.string == this } ?: RuleReason.SCHEDULE
}

fun String.toSearchEngine(): SearchEngine {
    return SearchEngine.values().firstOrNull { it.string == this } ?: SearchEngine.UNKNOWN
}

/**
 * Null when there is no current rule, no mode id, no modes list, or no mode with that id.
 */
fun User.currentMode(): UserMode? =
        currentRule?.modeId?.let { modeId -> modes?.firstOrNull { it.id == modeId } }

fun User.defaultMode(): UserMode? = modes?.firstOrNull { it.isDefault }

fun User.hasCreatedSchedule(): Boolean = !timeBlocks.isNullOrEmpty()

fun User.hasDevices(): Boolean = !devices.isNullOrEmpty()

val User.isOffline: Boolean
    get() = status?.isOffline ?: true

fun User.primaryDevice(): UserDevice? = devices?.firstOrNull { it.primaryForUserId == id }

/**
 * Since left() clamps at zero, both missing and used-up screen time give false.
 */
fun User.screenTimeAvailable(): Boolean = (todayTime?.left() ?: 0) > 0

fun UserCurrentRule.getStartTime(): Int = startTime?.parseTimeBlockStartTime() ?: 0

/**
 * The duration is multiplied by 60, so 30 minutes adds 1800 to the start value. A null duration
 * adds nothing.
 */
fun UserCurrentRule.getEndTime(): Int = getStartTime() + 60 * (durationInMinutes ?: 0)

/**
 * Only the first owner is checked. With no owners, the id is compared with null.
 */
val UserDevice.isPrimary: Boolean
    get() = id == owners?.getOrNull(0)?.status?.primaryDeviceId

val UserDevice.isSyncedWithCurrentUserMode: Boolean
    get() {
        val scheduledMode = this.currentModeId
        val actualMode = this.owners?.getOrNull(0)?.currentMode()?.id
        // Two nulls compare equal, so a device with no mode id and no owners counts as synced.
        return scheduledMode == actualMode
    }

fun UserDevice.mode(): UserMode? =
        owners?.getOrNull(0)?.modes?.firstOrNull { it.id == currentModeId }

fun UserDevice.getPlatformIcon(light: Boolean): Int =
    when (platform?.toDevicePlatform()) {
        DevicePlatform.ANDROID -> if (light)
            R.drawable.ic_platform_android_location
        else R.drawable.ic_platform_android
        DevicePlatform.WINDOWS -> if (light)
            R.drawable.ic_platform_windows_location
        else R.drawable.ic_platform_windows
        DevicePlatform.MAC -> if (light)
            R.drawable.ic_platform_mac_location
        else R.drawable.ic_platform_mac
        else -> if (light)
            R.drawable.ic_platform_ios_location
        else R.drawable.ic_platform_ios
    }

/**
 * Every device is reported as a phone, whatever its platform.
 */
fun UserDevice.type(): DeviceType = DeviceType.PHONE

fun UserMode.kind(): ModeKind = name.toModeKind()

// Today's limit in minutes: today's override if set, else the weekday limit; 1440 means unlimited.
fun UserTimeSettings.todayScreenTimeLimit(): Int {
    // The override applies only when its date is today in local time. A null override value then
    // means unlimited.
    if (overrideDate?.isTodayLocal == true) {
        return overrideInMinutes ?: 1440
    }

    val limits = limitsInMinutes ?: return 1440

    val dayIndex = getDayInWeekIndex()
    // A negative or out-of-range day index, or a null entry for that day, falls back to 1440.
    return if (dayIndex >= 0 && limits.size > dayIndex) limits[dayIndex]
            ?: 1440 else 1440
}

fun UserMode.toModeKind(): ModeKind = name.toModeKind()

fun UserStatus.getConnectionStatus(): ConnectionStatus {
    val now = Date()
    return when {
        // Green only while isActiveUntil is still in the future. A null or past value gives
        // transparent.
        this.isActiveUntil == null -> ConnectionStatus.TRANSPARENT
        now < this.isActiveUntil -> ConnectionStatus.GREEN
        else -> ConnectionStatus.TRANSPARENT
    }
}

// Offline when the device has not been seen for more than an hour.
val UserStatus.isOffline: Boolean
    get() = lastSeen == null || abs(lastSeen!!.time.getPassedTimeRelativeServer()) / 1000 > 3600

fun UserTimeBlock.clone(start: Int, end: Int): UserTimeBlock {
    val r = UserTimeBlock()
    r.days = this.days;
    // A span from 3600 to 7200 gives 3600. When end is before start, the duration is negative.
    r.durationInSeconds = end - start
    r.isDefault = this.isDefault;
    r.isRepeating = this.isRepeating;
    r.startTime = start;
    r.modeId = this.modeId;
    r.name = this.name
    return r
}

/**
 * Copies the block with a new days string and keeps its start and duration.
 */
fun UserTimeBlock.clone(days: String): UserTimeBlock {
    val r = UserTimeBlock()
    r.days = days;
    r.durationInSeconds = this.durationInSeconds
    r.isDefault = this.isDefault;
    r.isRepeating = this.isRepeating;
    r.startTime = this.startTime;
    r.modeId = this.modeId;
    r.name = this.name
    return r
}

val UserTimeBlock.endTime: Int
    get() = startTime + durationInSeconds

fun UserTimeBlock.isActiveOnDay(dayIndex: Int): Boolean {
    // Each character of days marks one weekday. A missing character or '0' means inactive, and any
    // other character means active.
    val dayFlag = days?.getOrNull(dayIndex) ?: '0'
    return dayFlag != '0'
}

/**
 * There is no range check here, so an index outside the list throws instead of falling back.
 */
fun UserTimeSettings.weeklyLimitForToday(): Int? = limitsInMinutes?.get(getDayInWeekIndex())

/**
 * Never negative: a limit of 60 with 75 used gives 0.
 */
fun UserTodayTime.left(): Int = Math.max(limit - used, 0)

val UserTodayTime.isUnlimited: Boolean
    get() = limit >= 1440

fun YoutubeEvent.getThumbUrl(): String = "https://img.youtube.com/vi/$videoId/0.jpg"

fun YoutubeEvent.getUrl(): String = "https://www.youtube.com/watch?v=$videoId"

// Android apps are identified by package name, iOS apps by the numeric id in their App Store URL.
fun obtainPackageId(platform: String, packageOrBundleId: String?, storeUrl: String?): String? {
    // Android returns the stored package id unchanged. An iOS URL that does not match, and any
    // other platform, give null.
    if (platform == DevicePlatform.ANDROID.string) return packageOrBundleId
    return if (platform == DevicePlatform.IOS.string && storeUrl != null) {
        val res = appleStoreId.matchEntire(storeUrl)
        res?.destructured?.component1()
    } else null
}
