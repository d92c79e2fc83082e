/*
 * Realm-persisted setting for one application and user, linked back to the User objects that hold
 * it in their applicationSettings list.
 */
package com.obtavan.netnanny.core.model

import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey

open class ApplicationSetting : RealmObject() {
  @PrimaryKey var id: String = ""
  var userId: String = ""
  var applicationId: String = ""
  var action: String = ""
  var modeId: String = ""
  var isCustomizable: Boolean = false
  var log: Boolean = false
  var mask: Boolean = false

  /**
   * Realm fills this from the inverse relation; it is not stored on this object.
   */
  @LinkingObjects("applicationSettings")
  val owner: RealmResults<User>? = null

  /**
   * Equality also compares action and applicationId, while hashCode uses only id; equal objects
   * always share an id, so the hash contract holds.
   */
  override fun equals(other: Any?): Boolean {
    if (other !is ApplicationSetting) return false
    return id == other.id &&
        action == other.action &&
        applicationId == other.applicationId
  }

  override fun hashCode(): Int {
    return id.hashCode()
  }
}
