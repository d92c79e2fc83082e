/*
 * Realm-persisted set of per-id feature toggles, each Boolean defaulting to false, so a new record
 * starts with every toggle off.
 */
package com.obtavan.netnanny.core.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class UserSettings : RealmObject() {

    @PrimaryKey
    var id: String = ""
    var isForceSafeSearchEnabled: Boolean = false
    var isBlockAndroidSettingsEnabled: Boolean = false
    var isRemovalProtectionEnabled: Boolean = false
    var isMaskProfanityEnabled: Boolean = false
    var isRequestsFromChildEnabled: Boolean = false
}
