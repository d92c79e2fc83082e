/*
 * Realm-persisted application that can be blocked, with store links and a list of associated
 * applications.
 */
package com.obtavan.netnanny.core.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class BlockableApplication : RealmObject() {
  @PrimaryKey var id: String = ""
  var label: String = ""
  var packageOrBundleId: String = ""
  var platform: String = ""
  var isSocialMediaApplication: Boolean = false
  var iconUrl: String? = null
  var storeUrl: String? = null
  var associatedApplications: RealmList<AssociatedApplication>? = null
  
  /**
   * Objects are equal only when id, packageOrBundleId and platform all match; hashCode uses id
   * alone, which stays consistent because equal objects share an id.
   */
  override fun equals(other: Any?): Boolean {
    if (other !is BlockableApplication) return false
    return id == other.id &&
        packageOrBundleId == other.packageOrBundleId &&
        platform == other.platform
  }
  
  override fun hashCode(): Int {
    return id.hashCode()
  }
}
