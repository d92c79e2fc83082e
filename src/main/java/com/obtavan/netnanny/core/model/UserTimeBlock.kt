package com.obtavan.netnanny.core.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Realm model for one named time block tied to a mode by modeId; every field except the flags and
 * numbers may be null.
 */
open class UserTimeBlock : RealmObject() {

    @PrimaryKey
    private var id: String? = null
    private var name: String? = null
    private var modeId: String? = null
    /**
     * A Boolean? rather than Boolean, so null (unset) is kept apart from false.
     */
    private var isRepeating: Boolean? = null
    private var days: String? = null
    /**
     * Zero is the default for both start and duration, so an unset block has no length.
     */
    private var startTime: Int = 0
    private var durationInSeconds: Int = 0
    private var isDefault: Boolean = false


    fun getId(): String? = id

    fun setId(id: String?) {
        this.id = id
    }

    fun getDays(): String? = days

    fun setDays(days: String?) {
        this.days = days
    }

    fun getDurationInSeconds(): Int = durationInSeconds

    fun setDurationInSeconds(durationInSeconds: Int) {
        this.durationInSeconds = durationInSeconds
    }

    fun isDefault(): Boolean = isDefault

    fun setDefault(isDefault: Boolean) {
        this.isDefault = isDefault
    }

    fun isRepeating(): Boolean? = isRepeating

    fun setRepeating(repeating: Boolean?) {
        isRepeating = repeating
    }

    fun getModeId(): String? = modeId

    fun setModeId(modeId: String?) {
        this.modeId = modeId
    }

    fun getName(): String? = name

    fun setName(name: String?) {
        this.name = name
    }

    fun getStartTime(): Int = startTime

    fun setStartTime(startTime: Int) {
        this.startTime = startTime
    }
}
