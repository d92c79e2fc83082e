/*
 * Realm accessor pairs for one user's screen time on a date, stored as a primitive int count of
 * seconds.
 */
package io.realm;

import java.util.Date;

public interface com_obtavan_netnanny_core_model_UserScreenTimeRealmProxyInterface {
    public String realmGet$id();
    public String realmGet$userId();
    public Date realmGet$date();
    public int realmGet$seconds();
    public void realmSet$id(String value);
    public void realmSet$userId(String value);
    public void realmSet$date(Date value);
    public void realmSet$seconds(int value);
}
