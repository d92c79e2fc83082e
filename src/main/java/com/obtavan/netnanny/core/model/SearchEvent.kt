/*
 * Realm-stored search record keyed by id, with userId and time indexed and searchTerms holding the
 * entered terms.
 */
package com.obtavan.netnanny.core.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey

open class SearchEvent: RealmObject(), HasTime {

    @PrimaryKey
    var id: String = ""

    @Index
    var userId: String = ""
    var deviceId: String? = null
    @Index
    var time: Long? = null
    var engine: String? = null
    var searchTerms: RealmList<String>? = null


    /**
     * Gives 0 when time is null, so HasTime callers always get a value.
     */
    override val timeValue: Long get() {
       return time ?: 0
    }

}
