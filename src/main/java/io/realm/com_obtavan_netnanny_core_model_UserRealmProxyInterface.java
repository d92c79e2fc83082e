/*
 * Realm accessor pairs for the root user record, which ties the other records together. It holds a
 * list of devices and single linked objects for base info, latest location, status, settings,
 * today's time, time settings and current rule. It also holds lists of website, application,
 * category and social settings, modes, time blocks, and per-platform blockable applications. Each
 * field has one getter and one setter.
 */
package io.realm;

import com.obtavan.netnanny.core.model.ApplicationSetting;
import com.obtavan.netnanny.core.model.BlockableApplication;
import com.obtavan.netnanny.core.model.CategorySetting;
import com.obtavan.netnanny.core.model.HistoryLocation;
import com.obtavan.netnanny.core.model.SocialMediaSetting;
import com.obtavan.netnanny.core.model.UserBaseInfo;
import com.obtavan.netnanny.core.model.UserCurrentRule;
import com.obtavan.netnanny.core.model.UserDevice;
import com.obtavan.netnanny.core.model.UserMode;
import com.obtavan.netnanny.core.model.UserSettings;
import com.obtavan.netnanny.core.model.UserStatus;
import com.obtavan.netnanny.core.model.UserTimeBlock;
import com.obtavan.netnanny.core.model.UserTimeSettings;
import com.obtavan.netnanny.core.model.UserTodayTime;
import com.obtavan.netnanny.core.model.WebsiteSetting;

public interface com_obtavan_netnanny_core_model_UserRealmProxyInterface {
    public String realmGet$id();
    /**
     * RealmList of UserDevice links; these are references to device objects, not copies.
     */
    public RealmList<UserDevice> realmGet$devices();
    public String realmGet$groupId();
    /**
     * Single links to other Realm objects; each getter may return null when no object is linked.
     */
    public UserBaseInfo realmGet$baseInfo();
    public HistoryLocation realmGet$latestLocation();
    public UserStatus realmGet$status();
    public UserSettings realmGet$settings();
    public RealmList<WebsiteSetting> realmGet$websiteSettings();
    public UserTodayTime realmGet$todayTime();
    public RealmList<ApplicationSetting> realmGet$applicationSettings();
    public UserTimeSettings realmGet$timeSettings();
    public RealmList<CategorySetting> realmGet$categorySettings();
    public RealmList<UserMode> realmGet$modes();
    public RealmList<UserTimeBlock> realmGet$timeBlocks();
    public UserCurrentRule realmGet$currentRule();
    /**
     * iOS and Android blockable applications are kept in two separate lists of the same type.
     */
    public RealmList<BlockableApplication> realmGet$iosBlockableApplications();
    public RealmList<BlockableApplication> realmGet$androidBlockableApplications();
    /**
     * Social settings are split into applications and services, both lists of SocialMediaSetting.
     */
    public RealmList<SocialMediaSetting> realmGet$socialApplicationSettings();
    public RealmList<SocialMediaSetting> realmGet$socialServicesSettings();
    public void realmSet$id(String value);
    public void realmSet$devices(RealmList<UserDevice> value);
    public void realmSet$groupId(String value);
    /**
     * Setting a single link points the user at the given object; passing null clears the link.
     */
    public void realmSet$baseInfo(UserBaseInfo value);
    public void realmSet$latestLocation(HistoryLocation value);
    public void realmSet$status(UserStatus value);
    public void realmSet$settings(UserSettings value);
    /**
     * List setters take a whole RealmList and so replace every entry of that field at once.
     */
    public void realmSet$websiteSettings(RealmList<WebsiteSetting> value);
    public void realmSet$todayTime(UserTodayTime value);
    public void realmSet$applicationSettings(RealmList<ApplicationSetting> value);
    public void realmSet$timeSettings(UserTimeSettings value);
    public void realmSet$categorySettings(RealmList<CategorySetting> value);
    public void realmSet$modes(RealmList<UserMode> value);
    public void realmSet$timeBlocks(RealmList<UserTimeBlock> value);
    public void realmSet$currentRule(UserCurrentRule value);
    public void realmSet$iosBlockableApplications(RealmList<BlockableApplication> value);
    public void realmSet$androidBlockableApplications(RealmList<BlockableApplication> value);
    public void realmSet$socialApplicationSettings(RealmList<SocialMediaSetting> value);
    public void realmSet$socialServicesSettings(RealmList<SocialMediaSetting> value);
}
