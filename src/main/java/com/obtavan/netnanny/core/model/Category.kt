/*
 * Realm-persisted content category keyed by id, which it also exposes as its HasId objectId.
 */
package com.obtavan.netnanny.core.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Category : RealmObject(), HasId {
  @PrimaryKey
  var id: String = ""
  var description: String = ""
  var visible: String? = null
  
  override val objectId: String get() {
    return id
  }
}
