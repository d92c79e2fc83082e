/*
 * Realm accessor pairs for a user's live status: primary device id, last seen and active-until
 * dates, a connected flag, and counts of missing and out-of-sync devices.
 */
package io.realm;

import java.util.Date;

public interface com_obtavan_netnanny_core_model_UserStatusRealmProxyInterface {
    public String realmGet$id();
    public String realmGet$primaryDeviceId();
    public Date realmGet$lastSeen();
    public boolean realmGet$isConnected();
    public Date realmGet$isActiveUntil();
    /**
     * Counts are primitive int and default to 0 when unset.
     */
    public int realmGet$devicesMissingCount();
    public int realmGet$devicesOutOfSyncCount();
    public void realmSet$id(String value);
    public void realmSet$primaryDeviceId(String value);
    public void realmSet$lastSeen(Date value);
    public void realmSet$isConnected(boolean value);
    public void realmSet$isActiveUntil(Date value);
    public void realmSet$devicesMissingCount(int value);
    public void realmSet$devicesOutOfSyncCount(int value);
}
