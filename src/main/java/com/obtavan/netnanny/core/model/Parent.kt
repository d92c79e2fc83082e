/*
 * Holds a parent account stored in Realm, with group, license, seat, provider and children
 * details.
 */
package com.obtavan.netnanny.core.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Every parameter has a default, so Realm gets the no-argument constructor it needs.
 */
open class Parent(
    @PrimaryKey var id: String = "",
    var groupId: String = "",
    var licenseType: String = "",
    var licenseStatus: String = "",
    var seatCount: Int = 0,
    var providerId: String = "",
    var subscriptionOwner: Boolean = false,
    var childrenCount: Int = 0,
    var authId: String = ""
) : RealmObject()
