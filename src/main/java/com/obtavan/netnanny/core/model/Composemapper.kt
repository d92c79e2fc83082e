/*
 * Converts API user, status, settings and screen-time records into core model objects, and fills
 * in defaults where API fields are null. Each function builds a fresh object with apply and sets
 * its fields, so no state is shared between calls. The today-time builders read a UserTimeSettings
 * that must already exist, such as one made by createCoreUserTimeSettings.
 */
package com.obtavan.netnanny.core.model

import com.obtavan.netnanny.api.model.ChildStatus
import com.obtavan.netnanny.api.model.DeprecatedUser
import com.obtavan.netnanny.api.model.UserLatestAccumulatedScreenTime
import com.obtavan.netnanny.core.isTodayLocal
import com.obtavan.netnanny.core.toDate
import io.realm.RealmList

/**
 * Copies only id and groupId; every other User field keeps its default.
 */
internal fun createCoreUser(user: DeprecatedUser): User {
    return User().apply {
        id = user.id
        groupId = user.groupId
    }
}

internal fun createCoreUserBaseInfo(user: DeprecatedUser): UserBaseInfo {
    return UserBaseInfo().apply {
        id = user.id
        name = user.name
        age = user.age
        avatarId = user.avatarId
        // The API's sex field is stored as gender.
        gender = user.sex
    }
}

internal fun createCoreUserBaseInfo(user: com.obtavan.netnanny.api.model.User): UserBaseInfo {
    return UserBaseInfo().apply {
        id = user.id
        // A null name becomes an empty string.
        name = user.name ?: ""
        age = user.age
        avatarId = user.avatarId
        gender = user.gender
    }
}

internal fun createCoreUserStatus(status: ChildStatus): UserStatus {
    return UserStatus().apply {
        id = status.userId
        // A missing connected flag counts as not connected.
        isConnected = status.connected ?: false
        // lastSeen stays null when absent; otherwise it is converted through toDate.
        lastSeen = status.lastSeen?.let(::toDate)
        this.primaryDeviceId = status.primaryDeviceId
    }
}

/**
 * Returns null when the user has no status object, rather than a UserStatus filled with defaults.
 */
internal fun createCoreUserStatus(user: com.obtavan.netnanny.api.model.User): UserStatus? {
    return user.status?.let {
        UserStatus().apply {
            id = user.id
            isConnected = user.status!!.isConnected ?: false
            lastSeen = user.status!!.lastSeen?.let(::toDate)
            // Missing device counts become 0.
            devicesOutOfSyncCount = user.status!!.devicesOutOfSyncCount ?: 0
            devicesMissingCount = user.status!!.devicesMissingCount ?: 0
            // primaryDeviceId comes from the user itself, not from its status.
            this.primaryDeviceId = user.primaryDeviceId
        }
    }
}

/**
 * With null settings the result still carries userId, but every other field stays null.
 */
internal fun createCoreUserTimeSettings(
    userId: String,
    settings: com.obtavan.netnanny.api.model.UserSettings?,
): UserTimeSettings = UserTimeSettings().apply {
    this.id = userId
    exhaustedModeId = settings?.screenTimeExhaustedModeId
    limitsInMinutes = settings?.screenTimeLimitsInMinutes?.let {
        // The limits are copied into a new RealmList because the Realm field needs that type.
        RealmList<Int>().apply { addAll(it) }
    }
    overrideDate = settings?.screenTimeOverrideDate?.let(::toDate)
    overrideInMinutes = settings?.screenTimeOverrideInMinutes
}

internal fun createCoreUserTodayTime(
    id: String,
    latestAccumulatedScreenTime: UserLatestAccumulatedScreenTime?,
    timeSettings: UserTimeSettings?,
): UserTodayTime? {
    // Returns null when no accumulated screen time was reported.
    return latestAccumulatedScreenTime?.let {
        // hasToday is false when the date is missing or falls on another local day, and that makes
        // used 0 below.
        val hasToday = it.date?.let(::toDate)?.isTodayLocal ?: false
        UserTodayTime().apply {
            this.id = id
            // Seconds become whole minutes by integer division, so 3599 s gives 59 and 3600 s
            // gives 60.
            used = if (hasToday) (it.sumInSeconds ?: 0) / 60 else 0
            // Without time settings the limit is 24 * 60 = 1440 minutes, a full day.
            limit = timeSettings?.todayScreenTimeLimit() ?: 24 * 60
        }
    }
}

internal fun createCoreUserTodayTime(
    id: String,
    used: Int?,
    timeSettings: UserTimeSettings?,
): UserTodayTime {
    return UserTodayTime().apply {
        this.id = id
        // used is stored with no unit conversion, and null becomes 0.
        this.used = used ?: 0
        limit = timeSettings?.todayScreenTimeLimit() ?: 24 * 60
    }
}
