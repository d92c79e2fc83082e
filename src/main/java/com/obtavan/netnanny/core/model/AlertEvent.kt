/*
 * Realm-persisted alert event keyed by id, with indexed time and userId fields to speed queries on
 * them, and a HasTime view of its time.
 */
package com.obtavan.netnanny.core.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey

open class AlertEvent : RealmObject(), HasTime {
  @PrimaryKey var id: String = ""
  @Index var time: Long? = null
  @Index var userId: String = ""
  var eventType: String = ""
  var url: String? = null
  var categoryIds: RealmList<String>? = null
  var deviceId: String? = null
  
  /**
   * A null time reads as 0.
   */
  override val timeValue: Long
    get() = time ?: 0L
}
