/*
 * Realm accessor pairs for a device tied to users, with ids for its primary and current user and
 * mode, timing fields, connection state and timezone data. Every stored field has a getter and a
 * setter; owners is read-only.
 */
package io.realm;

import com.obtavan.netnanny.core.model.User;

import java.util.Date;

public interface com_obtavan_netnanny_core_model_UserDeviceRealmProxyInterface {
    public String realmGet$id();
    public String realmGet$primaryUserId();
    public String realmGet$name();
    public String realmGet$platform();
    public Date realmGet$created();
    public Date realmGet$lastSeen();
    /**
     * Boxed Boolean, unlike UserStatus, which keeps isConnected as a primitive, so here the
     * connection state may be unknown.
     */
    public Boolean realmGet$isConnected();
    public String realmGet$currentUserId();
    public String realmGet$currentModeId();
    public String realmGet$reason();
    public Integer realmGet$lastKnownOffset();
    public String realmGet$lastKnownTimezone();
    public long realmGet$time();
    public String realmGet$userId();
    public String realmGet$primaryForUserId();
    /**
     * A RealmResults of owning users is read-only in Realm, which is why no realmSet$owners
     * exists.
     */
    public RealmResults<User> realmGet$owners();
    public void realmSet$id(String value);
    public void realmSet$primaryUserId(String value);
    public void realmSet$name(String value);
    public void realmSet$platform(String value);
    public void realmSet$created(Date value);
    public void realmSet$lastSeen(Date value);
    public void realmSet$isConnected(Boolean value);
    public void realmSet$currentUserId(String value);
    public void realmSet$currentModeId(String value);
    public void realmSet$reason(String value);
    public void realmSet$lastKnownOffset(Integer value);
    public void realmSet$lastKnownTimezone(String value);
    public void realmSet$time(long value);
    public void realmSet$userId(String value);
    public void realmSet$primaryForUserId(String value);
}
