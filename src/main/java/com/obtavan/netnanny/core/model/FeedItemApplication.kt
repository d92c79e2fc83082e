/*
 * Describes one app attached to a FeedItem through its applications list, stored by Realm under
 * the primary key id, with every other field optional.
 */
package com.obtavan.netnanny.core.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class FeedItemApplication() : RealmObject() {

    //region Properties

    @PrimaryKey
    var id: String = ""

    var iconUrl: String? = null

    var isGroup: Boolean? = null

    var label: String? = null

    var packageOrBundleId: String? = null

    var platform: String? = null

    var storeUrl: String? = null

    //endregion

    //region Initialization

    init {
        this.id = ""
    }

    //endregion
}
