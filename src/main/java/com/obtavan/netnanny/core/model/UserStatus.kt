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
    var id: String = ""
    /**
     * Exposes the primary key through HasId, so it has the same value id holds.
     */
    override val objectId: String
        get() {
            return id
        }

    var isConnected: Boolean = false
    var lastSeen: Date? = null
    var devicesOutOfSyncCount: Int = 0
    var devicesMissingCount: Int = 0
    var primaryDeviceId: String? = null
    var isActiveUntil: Date? = null

    /**
     * Sets the key to empty again at construction; callers must assign a unique id before saving,
     * because two objects left at empty share one primary key.
     */
    init {
        this.id = ""
    }

}
