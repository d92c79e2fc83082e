/*
 * Stores one website rule as a Realm record keyed by id, indexed on topLevelDomain for lookups,
 * with an action string, log, mask and customizable flags, and a modeId.
 */
package com.obtavan.netnanny.core.model

import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.Index
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey

open class WebsiteSetting : RealmObject() {

    @PrimaryKey
    var id: String = ""
    @Index
    var topLevelDomain: String = ""
    var action: String = ""
    var log: Boolean = false
    var mask: Boolean = false
    var isCustomizable: Boolean = false
    var modeId: String = ""

    /**
     * Realm fills this backlink with each User whose websiteSettings list holds this record;
     * getOwner exposes it read-only.
     */
    @LinkingObjects("websiteSettings")
    private var owner: RealmResults<User>? = null

    init {
        id = ""
        topLevelDomain = ""
        action = ""
        modeId = ""
    }

    fun getOwner(): RealmResults<User>? = owner

}
