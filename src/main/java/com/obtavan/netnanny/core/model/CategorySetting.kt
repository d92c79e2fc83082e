/*
 * Realm-persisted setting for one category with the same action, mode and flag fields as
 * ApplicationSetting, and owner filled by Realm from User objects listing it under
 * categorySettings.
 */
package com.obtavan.netnanny.core.model

import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey

open class CategorySetting : RealmObject() {
  @PrimaryKey var id: String = ""
var categoryId: String = ""
var action: String = ""
  var modeId: String = ""
  var isCustomizable: Boolean = false
  var log: Boolean = false
  var mask: Boolean = false

  @LinkingObjects("categorySettings")
  val owner: RealmResults<User>? = null
}
