/*
 * Defines the closed set of change notifications, each subclass carrying the data for one kind of
 * change such as a setting, device, user or location update. Because the parent is sealed, a when
 * over PublishEvent can cover every case without an else branch. Many payload lists are nullable,
 * so handlers must cope with a null list as well as an empty one.
 */
package com.obtavan.netnanny.core.model

import java.util.Date

sealed class PublishEvent {
    /**
     * Per-user events carry userId next to the payload, while events such as
     * CustomCategoryAddedEvent carry only the payload or an id.
     */
    class ApplicationSettingsChangedEvent(val userId: String, val applicationSettings: List<ApplicationSetting>?) : PublishEvent()
    class CategorySettingsChangedEvent(val userId: String, val categorySettings: List<CategorySetting>?) : PublishEvent()
    class CustomCategoryAddedEvent(val customCategories: List<CustomCategory>?) : PublishEvent()
    class CustomCategoryDeletedEvent(val categoryId: String) : PublishEvent()
    class CustomCategoryUpdatedEvent(val customCategories: List<CustomCategory>?) : PublishEvent()
    /**
     * Unlike the list-based events, timeSettings and settings are both non-null here, so a handler
     * always receives the two together.
     */
    class SettingsChangedEvent(val userId: String, val timeSettings: UserTimeSettings, val settings: UserSettings) : PublishEvent()
    class ScheduleChangedEvent(val userId: String, val timeBlocks: List<UserTimeBlock>?) : PublishEvent()
    class WebsiteSettingsAddedEvent(val userId: String, val websiteSetting: List<WebsiteSetting>?) : PublishEvent()
    class WebsiteSettingsDeletedEvent(val websiteSetting: List<WebsiteSetting>?) : PublishEvent()
    class ParentalModeAddedEvent(val userId: String, val modeId: String) : PublishEvent()
    class ParentalModeDeletedEvent(val userId: String) : PublishEvent()
    class NamedLocationAddedEvent(val namedLocations: List<NamedLocation>?) : PublishEvent()
    class NamedLocationChangedEvent(val namedLocations: List<NamedLocation>?) : PublishEvent()
    class NamedLocationDeletedEvent(val namedLocationId: String) : PublishEvent()
    /**
     * licenseStatus and licenseType are plain strings rather than enums, so any string value
     * passes through as given.
     */
    class LicenseChangedEvent(val seatCount: Int, val licenseStatus: String, val licenseType: String) : PublishEvent()
    class UserAddedEvent(val userId: String) : PublishEvent()
    class DeviceAddedEvent(val userId: String) : PublishEvent()
    class DeviceLastSeenChangedEvent(val deviceId: String, val lastSeen: Date) : PublishEvent()
    class DeviceModeSwitchEvent(val userId: String) : PublishEvent()
    class DeviceDeletedEvent(val deviceId: String) : PublishEvent()
    /**
     * Carries a duration in whole seconds together with the date it applies to and the active
     * flag.
     */
    class ScreenTimeAddedEvent(val userId: String, val seconds: Int, val active: Boolean, val date: Date) : PublishEvent()
    class SearchEventAddedEvent(val userId: String, val event: SearchEvent) : PublishEvent()
    class AlertEventAddedEvent(val userId: String, val event: AlertEvent) : PublishEvent()
    class FeedItemEvent(val event: FeedItem) : PublishEvent()
    class LocationAddedEvent(val userId: String, val location: HistoryLocation) : PublishEvent()
    class AccessRequestAddedEvent(val accessRequest: AccessRequest) : PublishEvent()
    class AccessRequestFinishedEvent(val accessRequest: AccessRequest) : PublishEvent()
    class CategorySettingsDeletedEvent(val categorySettings: List<CategorySetting>?) : PublishEvent()
    class UserDeletedEvent(val userId: String) : PublishEvent()
    class YoutubeSeenEvent(val userId: String, val youtubeSeen:YoutubeEvent) : PublishEvent()
    class UserUpdatedEvent(val baseInfo: UserBaseInfo) : PublishEvent()
    /**
     * Application and service settings come as two separate lists, and either one may be null
     * independently of the other.
     */
    class SocialMediaSettingsAllUpdatedEvent(val userId:String,val socialApplicationSettings:List<SocialMediaSetting>?, val socialServicesSettings:List<SocialMediaSetting>?) : PublishEvent()
    class SocialMediaSettingUpdatedEvent(val socialMediaSetting: SocialMediaSetting) : PublishEvent()
}
