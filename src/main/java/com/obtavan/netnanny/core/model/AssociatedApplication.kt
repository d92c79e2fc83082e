/*
 * Realm-persisted application entry keyed by its package or bundle id, with an English label.
 */
package com.obtavan.netnanny.core.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class AssociatedApplication : RealmObject() {
  @PrimaryKey var packageOrBundleId: String = ""
  var enLabel: String = ""
}
