package com.obtavan.netnanny.core.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Realm model for today's minute budget against minutes used.
 */
open class UserTodayTime : RealmObject() {

    @PrimaryKey
    private var id: String = ""
    /**
     * 1440 is the number of minutes in a day, so the default leaves the whole day allowed.
     */
    private var limit: Int = 1440
    private var used: Int = 0


    init {
        this.id = ""
        this.limit = 1440
    }


    fun getId(): String = id

    fun setId(id: String) {
        this.id = id
    }



    fun getLimit(): Int = limit

    fun setLimit(limit: Int) {
        this.limit = limit
    }

    fun getUsed(): Int = used

    fun setUsed(used: Int) {
        this.used = used
    }
}
