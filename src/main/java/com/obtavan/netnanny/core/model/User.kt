/*
 * Realm-persisted user record keyed by id that links many related objects and lists, declared open
 * as Realm requires; every link and list here is nullable and starts null until assigned.
 */
package com.obtavan.netnanny.core.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class User : RealmObject() {
    @PrimaryKey
    var id: String = ""
    var groupId: String = ""
    /**
     * The Android and iOS lists share the BlockableApplication type.
     */
    var androidBlockableApplications: RealmList<BlockableApplication>? = null
    var applicationSettings: RealmList<ApplicationSetting>? = null
    var baseInfo: UserBaseInfo? = null
    var categorySettings: RealmList<CategorySetting>? = null
    var currentRule: UserCurrentRule? = null
    var devices: RealmList<UserDevice>? = null
    var iosBlockableApplications: RealmList<BlockableApplication>? = null
    var latestLocation: HistoryLocation? = null
    var modes: RealmList<UserMode>? = null
    var settings: UserSettings? = null
    /**
     * Both social lists hold SocialMediaSetting, so one record type serves applications and
     * services alike.
     */
    var socialApplicationSettings: RealmList<SocialMediaSetting>? = null
    var socialServicesSettings: RealmList<SocialMediaSetting>? = null
    var status: UserStatus? = null
    var timeBlocks: RealmList<UserTimeBlock>? = null
    var timeSettings: UserTimeSettings? = null
    var todayTime: UserTodayTime? = null
    var websiteSettings: RealmList<WebsiteSetting>? = null
}
