/*
 * Realm-persisted mode keyed by id, holding a name, a default flag and an optional parent mode id.
 */
package com.obtavan.netnanny.core.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class UserMode : RealmObject() {
    @PrimaryKey
    var id: String = ""
    var name: String = ""
    var isDefault: Boolean = false
    var parentModeId: String? = null
}
