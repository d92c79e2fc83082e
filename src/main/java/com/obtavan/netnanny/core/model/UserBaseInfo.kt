/*
 * Realm-persisted user summary keyed by id, compared by value across all five fields.
 */
package com.obtavan.netnanny.core.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class UserBaseInfo : RealmObject(), HasId {
    @PrimaryKey
    var id: String = ""
    var name: String = ""
    var avatarId: String? = null
    var gender: String? = null
    var age: Int? = 0

    override val objectId get() = this.id

    override fun equals(other: Any?): Boolean {
        // A null or non-UserBaseInfo argument makes the safe cast null, so the id comparison fails
        // and the result is false.
        return this.id == (other as? UserBaseInfo)?.id &&
                this.name == (other as? UserBaseInfo)?.name &&
                this.avatarId == (other as? UserBaseInfo)?.avatarId &&
                this.gender == (other as? UserBaseInfo)?.gender &&
                this.age == (other as? UserBaseInfo)?.age
    }

    /**
     * Sums field hashes, with null fields adding 0, so objects that are equal under equals hash
     * alike.
     */
    override fun hashCode(): Int {
        return id.hashCode() + name.hashCode() + (avatarId?.hashCode()
            ?: 0) + (gender?.hashCode() ?: 0) + (age?.hashCode() ?: 0)
    }
}
