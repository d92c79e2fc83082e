package com.obtavan.netnanny.core.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

/**
 * Realm model for a user's time limits, with an optional override.
 */
open class UserTimeSettings : RealmObject() {

    @PrimaryKey
    private var id: String = ""
    /**
     * Null list and empty list are different states; readers should handle both.
     */
    private var limitsInMinutes: RealmList<Int>? = null
    private var exhaustedModeId: String? = null
    /**
     * Nullable, so no override is told apart from an override of zero minutes.
     */
    private var overrideInMinutes: Int? = null
    private var overrideDate: Date? = null


    init {
        id = ""
    }

    fun getId(): String = id

    fun setId(id: String) {
        this.id = id
    }

    fun getExhaustedModeId(): String? = exhaustedModeId

    fun setExhaustedModeId(exhaustedModeId: String?) {
        this.exhaustedModeId = exhaustedModeId
    }

    fun getLimitsInMinutes(): RealmList<Int>? = limitsInMinutes

    fun setLimitsInMinutes(limitsInMinutes: RealmList<Int>?) {
        this.limitsInMinutes = limitsInMinutes
    }

    fun getOverrideInMinutes(): Int? = overrideInMinutes

    fun setOverrideInMinutes(overrideInMinutes: Int?) {
        this.overrideInMinutes = overrideInMinutes
    }

    fun getOverrideDate(): Date? = overrideDate

    fun setOverrideDate(overrideDate: Date?) {
        this.overrideDate = overrideDate
    }
}
