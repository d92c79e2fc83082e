/*
 * A category stored in Realm with a group, a description and optional keyword and URL lists.
 */
package com.obtavan.netnanny.core.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class CustomCategory: RealmObject(), HasId {

    @PrimaryKey
    var id: String = ""
    /**
     * Exposes the primary key id as the HasId objectId.
     */
    override val objectId: String get() = id
    var groupId: String = ""
    var description: String = ""
    var keywords: RealmList<String>? = null
    var urls: RealmList<String>? = null

}
