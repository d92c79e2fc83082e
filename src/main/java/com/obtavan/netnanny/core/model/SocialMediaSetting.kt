/*
 * Realm-persisted record of one app or service setting, stored once per unique id.
 */
package com.obtavan.netnanny.core.model

import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey

open class SocialMediaSetting : RealmObject() {
    @PrimaryKey
    var id: String = ""
    var appAction: String = ""
    var appName: String = ""
    var iconUrl: String? = null
    var isApplication: Boolean = true
    var supportsProtection: Boolean = false
    /**
     * Indexed so Realm queries filtering by user avoid a full scan.
     */
    @Index
    var userId: String = ""
}
