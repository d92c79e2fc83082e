/*
 * Holds one app's catalog entry stored in Realm, keyed by id, with optional per-platform
 * identifiers, review details and rating badges.
 */
package com.obtavan.netnanny.core.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class PackageInfo : RealmObject(), HasId {
    @PrimaryKey
    var id: String = ""
    /**
     * Either platform identifier may be null.
     */
    var android: String? = null
    var ios: String? = null
    var name: String = ""
    var description: String? = null
    var logo: String? = null
    var category: String = ""
    var reviewed: Boolean = false
    var reviewUrl: String? = null
    var reviewUrlText: String? = null
    var ratingBadges: RealmList<String>? = null

    override val objectId: String
        get() = id
}
