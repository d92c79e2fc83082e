/*
 * Realm-persisted count of seconds for a userId on a date, keyed by id.
 */
package com.obtavan.netnanny.core.model

import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey
import java.util.Date

open class UserScreenTime : RealmObject() {

    @PrimaryKey
    var id: String = ""
    /**
     * Indexed so queries that filter by userId avoid a full scan.
     */
    @Index
    var userId: String = ""
    var seconds: Int = 0
    var date: Date = Date()
}
