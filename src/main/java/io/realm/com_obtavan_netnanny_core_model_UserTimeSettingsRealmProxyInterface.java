/*
 * Realm accessor pairs for a user's time limits: a RealmList of per-entry minute limits, an
 * optional override in minutes with its date, and an exhausted mode id.
 */
package io.realm;

import java.util.Date;

public interface com_obtavan_netnanny_core_model_UserTimeSettingsRealmProxyInterface {
    public String realmGet$id();
    public RealmList<Integer> realmGet$limitsInMinutes();
    public Integer realmGet$overrideInMinutes();
    public String realmGet$exhaustedModeId();
    public Date realmGet$overrideDate();
    public void realmSet$id(String value);
    public void realmSet$limitsInMinutes(RealmList<Integer> value);
    public void realmSet$overrideInMinutes(Integer value);
    public void realmSet$exhaustedModeId(String value);
    public void realmSet$overrideDate(Date value);
}
