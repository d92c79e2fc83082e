package com.obtavan.netnanny.core.model

import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.Index
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey

/**
 * Realm model for one domain rule inside a mode.
 */
open class WebsiteSetting : RealmObject() {

    @PrimaryKey
    private var id: String = ""
    /**
     * Indexed because rules are looked up by domain.
     */
    @Index
    private var topLevelDomain: String = ""
    private var action: String = ""
    private var log: Boolean = false
    private var mask: Boolean = false
    private var isCustomizable: Boolean = false
    private var modeId: String = ""

    /**
     * Inverse link filled in by Realm from User.websiteSettings; it has no setter and is only
     * read.
     */
    @LinkingObjects("websiteSettings")
    private var owner: RealmResults<User>? = null


    /**
     * Repeats the field defaults so the non-null strings start out empty, never null.
     */
    init {
        id = ""
        topLevelDomain = ""
        action = ""
        modeId = ""
    }

    fun getId(): String = id

    fun setId(id: String) {
        this.id = id
    }

    fun getTopLevelDomain(): String = topLevelDomain

    fun setTopLevelDomain(topLevelDomain: String) {
        this.topLevelDomain = topLevelDomain
    }

    fun getAction(): String = action

    fun setAction(action: String) {
        this.action = action
    }

    fun getLog(): Boolean = log

    fun setLog(log: Boolean) {
        this.log = log
    }

    fun getMask(): Boolean = mask

    fun setMask(mask: Boolean) {
        this.mask = mask
    }

    fun isCustomizable(): Boolean = isCustomizable

    fun setCustomizable(customizable: Boolean) {
        isCustomizable = customizable
    }

    fun getModeId(): String = modeId

    fun setModeId(modeId: String) {
        this.modeId = modeId
    }

    /**
     * May hold more than one User when several lists link to this setting.
     */
    fun getOwner(): RealmResults<User>? = owner


}
