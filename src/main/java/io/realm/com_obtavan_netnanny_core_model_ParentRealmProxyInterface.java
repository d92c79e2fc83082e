/*
 * Realm accessor pairs for a parent account record: ids, license type and status, seat and child
 * counts, group and provider ids, and a subscription owner flag.
 */
package io.realm;

public interface com_obtavan_netnanny_core_model_ParentRealmProxyInterface {
    public String realmGet$id();
    public String realmGet$authId();
    public String realmGet$licenseType();
    public String realmGet$licenseStatus();
    /**
     * Both counts are primitive int, so they cannot be null and default to 0.
     */
    public int realmGet$seatCount();
    public int realmGet$childrenCount();
    public String realmGet$groupId();
    public String realmGet$providerId();
    public boolean realmGet$subscriptionOwner();
    public void realmSet$id(String value);
    public void realmSet$authId(String value);
    public void realmSet$licenseType(String value);
    public void realmSet$licenseStatus(String value);
    public void realmSet$seatCount(int value);
    public void realmSet$childrenCount(int value);
    public void realmSet$groupId(String value);
    public void realmSet$providerId(String value);
    public void realmSet$subscriptionOwner(boolean value);
}
