/*
 * Holds a named map point stored in Realm, with coordinates, optional accuracy and address, enter
 * and exit flags, and the ids of linked children.
 */
package com.obtavan.netnanny.core.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class NamedLocation : RealmObject(), HasId {
    @PrimaryKey
    var id: String = ""
    var name: String = ""
    var action: String? = ""
    var latitude: Float = 0f
    var longitude: Float = 0f
    var accuracy: Float? = 0f
    var address: String? = null
    var enter: Boolean = false
    var exit: Boolean = false
    var childrenIds: RealmList<String> = RealmList()

    /**
     * Satisfies HasId by returning the primary key.
     */
    override val objectId: String
        get() = id
}
