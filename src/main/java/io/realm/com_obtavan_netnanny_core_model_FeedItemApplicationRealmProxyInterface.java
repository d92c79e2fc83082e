/*
 * Realm accessor pairs for an application entry attached to a feed item, with one getter and one
 * setter per field.
 */
package io.realm;

public interface com_obtavan_netnanny_core_model_FeedItemApplicationRealmProxyInterface {
    public String realmGet$id();
    public String realmGet$label();
    public String realmGet$packageOrBundleId();
    public String realmGet$platform();
    public String realmGet$iconUrl();
    public String realmGet$storeUrl();
    /**
     * Boxed Boolean, so three states are possible: true, false or null; unboxing a null result
     * throws NullPointerException.
     */
    public Boolean realmGet$isGroup();
    public void realmSet$id(String value);
    public void realmSet$label(String value);
    public void realmSet$packageOrBundleId(String value);
    public void realmSet$platform(String value);
    public void realmSet$iconUrl(String value);
    public void realmSet$storeUrl(String value);
    public void realmSet$isGroup(Boolean value);
}
