/*
 * Realm-persisted rule record keyed by id, pairing a modeId and reason with an optional duration
 * and start time.
 */
package com.obtavan.netnanny.core.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class UserCurrentRule : RealmObject() {
    @PrimaryKey
    var id: String = ""
    var modeId: String = ""
    var reason: String = ""
    var durationInMinutes: Int? = null
    var startTime: String? = null
}
