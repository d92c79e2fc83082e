/*
 * Stores one recorded position of a device as a Realm object, with indexes on time and userId. It
 * exposes its time through HasTime and overrides equality so two instances compare by their own
 * field values.
 */
package com.obtavan.netnanny.core.model

import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey
import java.util.Date

open class HistoryLocation() : RealmObject(), HasTime {

    //region Properties

    @PrimaryKey
    var id: String = ""

    var accuracy: Double? = null

    var action: String? = null

    var address: String? = null

    var deviceId: String? = null

    var endTime: Date? = null

    var friendlyName: String? = null

    var latitude: Float = 0.toFloat()

    var longitude: Float = 0.toFloat()

    var namedLocationId: String? = null

    var speed: Int? = null

    @Index
    var time: Long? = null

    @Index
    var userId: String? = null

    /**
     * A null time counts as 0.
     */
    override val timeValue: Long get() = time ?: 0

    //endregion

    //region Initialization

    init {
        this.id = ""
        this.accuracy = 0.0
        this.speed = 0
        this.time = 0
    }

    //endregion

    //region Equality

    override fun equals(other: Any?): Boolean {
        // When other is null or not a HistoryLocation, the safe cast yields null and the non-null
        // id never matches, so the result is false.
        return id == (other as? HistoryLocation)?.id
                && address == (other as? HistoryLocation)?.address
                && latitude == (other as? HistoryLocation)?.latitude
                && longitude == (other as? HistoryLocation)?.longitude
                && time == (other as? HistoryLocation)?.time
                && endTime == (other as? HistoryLocation)?.endTime
                && namedLocationId == (other as? HistoryLocation)?.namedLocationId
    }

    override fun hashCode(): Int {
        // Adds the field hashes, with each null field contributing 0.
        return id.hashCode() + (userId?.hashCode() ?: 0) + latitude.hashCode() + longitude.hashCode() + (namedLocationId?.hashCode()
                ?: 0) + (endTime?.hashCode() ?: 0) + (time?.hashCode() ?: 0)
    }

    //endregion
}
