/*
 * A feed entry stored by Realm, with one flat set of optional fields shared by every kind of event
 * and links to FeedItemApplication records. It implements HasTime, so code that orders items by
 * time can read timeValue.
 */
package com.obtavan.netnanny.core.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

open class FeedItem() : RealmObject(), HasTime {

    //region Properties

    var time: Long = 0

    var deviceId: String? = null

    var expireEpochInSeconds: Int? = null

    /**
     * Realm keeps primary keys unique, so items left with the empty default id share one key.
     */
    @PrimaryKey
    var id: String = ""

    var itemType: String = ""

    var userId: String? = null

    var action: String? = null

    var applications: RealmList<FeedItemApplication>? = null

    var beginTime: Date? = null

    var categoryIds: RealmList<String>? = null

    var currentModeId: String? = null

    var datetime: Date? = null

    var endTime: Date? = null

    var engine: String? = null

    var explanationText: String? = null

    var iconUrl: String? = null

    var installed: Date? = null

    var label: String? = null

    var namedLocationId: String? = null

    var nextTransitionTime: Date? = null

    var packageOrBundleId: String? = null

    var params: String? = null

    var reason: String? = null

    var registrationStep: String? = null

    var requestId: String? = null

    var searchTerms: RealmList<String>? = null

    var type: String? = null

    var url: String? = null

    var title: String? = null

    var linkText: String? = null

    var adviceUrl: String? = null

    /**
     * Returns time unchanged, since it is a non-null Long that starts at 0.
     */
    override val timeValue: Long get() = time

    //endregion

    //region Initialization

    init {
        this.id = ""
        this.itemType = ""
    }

    //endregion
}
