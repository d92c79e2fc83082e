/*
 * Stores one named time block as a Realm record, keyed by id, with a start time, a duration in
 * seconds and a modeId.
 */
package com.obtavan.netnanny.core.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class UserTimeBlock : RealmObject() {

    @PrimaryKey
    var id: String? = null
    var name: String? = null
    var modeId: String? = null
    var isRepeating: Boolean? = null
    var days: String? = null
    var startTime: Int = 0
    var durationInSeconds: Int = 0
    var isDefault: Boolean = false

}
