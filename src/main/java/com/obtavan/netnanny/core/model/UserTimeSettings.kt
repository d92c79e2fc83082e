/*
 * Holds time settings as a Realm record keyed by id: a nullable list of limits in minutes, an
 * exhaustedModeId, and an optional override in minutes with its date.
 */
package com.obtavan.netnanny.core.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

open class UserTimeSettings : RealmObject() {

    @PrimaryKey
    var id: String = ""
    var limitsInMinutes: RealmList<Int>? = null
    var exhaustedModeId: String? = null
    var overrideInMinutes: Int? = null
    var overrideDate: Date? = null

    init {
        id = ""
    }

}
