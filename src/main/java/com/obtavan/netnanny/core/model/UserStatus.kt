package com.obtavan.netnanny.core.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

/**
 * Realm model for one user's connection and device state; the class stays open so Realm can
 * subclass it.
 */
open class UserStatus : RealmObject (), HasId {

    @PrimaryKey
    private var id: String = ""
    /**
     * Exposes the primary key through HasId, so it has the same value getId returns.
     */
    override val objectId: String
        get() {
            return id
        }

    private var isConnected: Boolean = false
    private var lastSeen: Date? = null
    private var devicesOutOfSyncCount: Int = 0
    private var devicesMissingCount: Int = 0
    private var primaryDeviceId: String? = null
    private var isActiveUntil: Date? = null

    /**
     * Sets the key to empty again at construction; callers must assign a unique id before saving,
     * because two objects left at empty share one primary key.
     */
    init {
        this.id = ""
    }

    fun getId(): String = id

    fun setId(id: String) {
        this.id = id
    }

    fun isConnected(): Boolean = isConnected

    fun setConnected(connected: Boolean) {
        isConnected = connected
    }

    fun getLastSeen(): Date? = lastSeen

    fun setLastSeen(lastSeen: Date?) {
        this.lastSeen = lastSeen
    }

    fun getDevicesOutOfSyncCount(): Int = devicesOutOfSyncCount

    fun setDevicesOutOfSyncCount(devicesOutOfSyncCount: Int) {
        this.devicesOutOfSyncCount = devicesOutOfSyncCount
    }

    fun getDevicesMissingCount(): Int = devicesMissingCount

    fun setDevicesMissingCount(devicesMissingCount: Int) {
        this.devicesMissingCount = devicesMissingCount
    }

    fun getPrimaryDeviceId(): String? = primaryDeviceId

    fun setPrimaryDeviceId(primaryDeviceId: String?) {
        this.primaryDeviceId = primaryDeviceId
    }

    /**
     * Named like a boolean check but returns the stored Date, which may be null.
     */
    fun isActiveUntil(): Date? = isActiveUntil

    fun setActiveUntil(isActiveUntil: Date?) {
        this.isActiveUntil = isActiveUntil
    }
}
