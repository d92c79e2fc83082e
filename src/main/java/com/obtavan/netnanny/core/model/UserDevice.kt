/*
 * Realm-persisted device record keyed by id, exposing id through HasId and lastSeen through
 * HasTime, plus a backlink to the users that own it.
 */
package com.obtavan.netnanny.core.model

import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey
import java.util.Date

open class UserDevice : RealmObject(), HasId, HasTime {
    @PrimaryKey
    var id: String = ""
    var time: Long = 0
    var userId: String = ""
    var name: String? = null
    var isConnected: Boolean? = null
    var currentModeId: String? = null
    var currentUserId: String? = null
    var lastKnownOffset: Int? = null
    var lastKnownTimezone: String? = null
    var lastSeen: Date? = null
    var platform: String? = null
    var reason: String? = null
    var created: Date? = null
    var primaryUserId: String? = null
    var primaryForUserId: String? = null
    /**
     * Backlink filled by Realm from User.devices, so it is declared val and never assigned here.
     */
    @LinkingObjects("devices")
    val owners: RealmResults<User>? = null

    override val objectId get() = this.id

    /**
     * Epoch milliseconds of lastSeen; a null lastSeen gives 0L.
     */
    override val timeValue: Long get() {
        return lastSeen?.time ?: 0L
    }
}
