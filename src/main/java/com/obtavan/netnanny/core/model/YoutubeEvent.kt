/*
 * Records one YouTube event as a Realm record keyed by id and indexed on userId and time, holding
 * the video, title, runtime and timepoint; it implements HasTime so callers can read its time as a
 * plain Long.
 */
package com.obtavan.netnanny.core.model

import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey
import java.util.Date

open class YoutubeEvent : RealmObject(), HasTime {

    @PrimaryKey
    var id: String = ""
    @Index
    var userId: String = ""
    var deviceId: String? = null
    /**
     * Nullable, while timeValue falls back to 0 when it is null.
     */
    @Index
    var time: Long? = null
    var instance: String? = null
    var videoId: String? = null
    var runtime: Long = 0
    var timepoint: Long? = null
    var beginTime: Date? = null
    var title: String? = null

    init {
        id = ""
        userId = ""
    }

    override val timeValue: Long get() = time?.toLong() ?: 0

}
