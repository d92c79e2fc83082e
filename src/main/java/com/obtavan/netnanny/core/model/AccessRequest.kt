/*
 * Realm-persisted access request record keyed by id, exposing its optional time as epoch
 * milliseconds through HasTime.
 */
package com.obtavan.netnanny.core.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

open class AccessRequest : RealmObject(), HasTime {
  @PrimaryKey var id: String = ""
  var userId: String = ""
  var time: Date? = null
  var type: String? = null
  var param: String? = null
  var requesterUserId: String? = null
  var reason: String? = null

  /**
   * A missing time reads as 0.
   */
  override val timeValue: Long
    get() = time?.time ?: 0L
}
