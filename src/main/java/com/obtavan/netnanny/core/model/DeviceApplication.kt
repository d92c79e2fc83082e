/*
 * A Realm record of one application installed on a device, keyed by id and linked to its device
 * through deviceId.
 */
package com.obtavan.netnanny.core.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

open class DeviceApplication: RealmObject() {

    @PrimaryKey
    var id: String = ""
    var deviceId: String = ""
    var applicationId: String = ""
    var label: String = ""
    var packageOrBundleId: String = ""
    var description: String? = null
    var iconUrl: String? = null
    var storeUrl: String? = null
    /**
     * Defaults to the moment the object is constructed until a real install date is assigned.
     */
    var installDate: Date = Date()
    var platform: String = ""
    var installedVersion: String = ""

}
