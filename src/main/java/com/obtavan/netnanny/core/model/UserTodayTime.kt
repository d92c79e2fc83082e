/*
 * Realm record that pairs a limit with a used amount; both the field default and the init block
 * set limit to 1440.
 */
package com.obtavan.netnanny.core.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class UserTodayTime : RealmObject() {

    @PrimaryKey
    var id: String = ""
    var limit: Int = 1440
    var used: Int = 0

    init {
        this.id = ""
        this.limit = 1440
    }

}
