package com.obtavan.netnanny.core.model

import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey
import java.util.Date

/**
 * Realm model for one YouTube playback event, sorted by time through HasTime.
 */
open class YoutubeEvent : RealmObject(), HasTime {

    @PrimaryKey
    private var id: String = ""
    /**
     * userId and time are indexed because events are queried by user and time range.
     */
    @Index
    private var userId: String = ""
    private var deviceId: String? = null
    /**
     * Nullable, while getTimeValue falls back to 0 when it is null.
     */
    @Index
    private var time: Long? = null
    private var instance: String? = null
    private var videoId: String? = null
    /**
     * Non-null with default 0, unlike timepoint, which can be null.
     */
    private var runtime: Long = 0
    private var timepoint: Long? = null
    private var beginTime: Date? = null
    private var title: String? = null

    init {
        id = ""
        userId = ""
    }

    fun getId(): String = id

    fun setId(id: String) {
        this.id = id
    }

    fun getUserId(): String = userId

    fun setUserId(userId: String) {
        this.userId = userId
    }

    fun getDeviceId(): String? = deviceId

    fun setDeviceId(deviceId: String?) {
        this.deviceId = deviceId
    }

    fun getTime(): Long? = time

    fun setTime(time: Long?) {
        this.time = time
    }

    fun getInstance(): String? = instance

    fun setInstance(instance: String?) {
        this.instance = instance
    }

    fun getVideoId(): String? = videoId

    fun setVideoId(videoId: String?) {
        this.videoId = videoId
    }

    fun getRuntime(): Long = runtime

    fun setRuntime(runtime: Long) {
        this.runtime = runtime
    }

    fun getTimepoint(): Long? = timepoint

    fun setTimepoint(timepoint: Long?) {
        this.timepoint = timepoint
    }

    fun getBeginTime(): Date? = beginTime

    fun setBeginTime(beginTime: Date?) {
        this.beginTime = beginTime
    }

    fun getTitle(): String? = title

    fun setTitle(title: String?) {
        this.title = title
    }

    /**
     * A null time gives 0, so events without a time sort before all the others.
     */
    override fun getTimeValue(): Long = time?.toLong() ?: 0

}
