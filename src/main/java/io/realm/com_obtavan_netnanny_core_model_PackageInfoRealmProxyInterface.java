/*
 * Realm accessor pairs for catalogue details of an app package, with separate android and ios
 * strings, review fields, a category and a list of rating badges.
 */
package io.realm;

public interface com_obtavan_netnanny_core_model_PackageInfoRealmProxyInterface {
    public String realmGet$id();
    public String realmGet$name();
    public String realmGet$android();
    public String realmGet$ios();
    public String realmGet$logo();
    /**
     * Rating badges are kept as a RealmList of plain strings, so they have no objects of their
     * own.
     */
    public RealmList<String> realmGet$ratingBadges();
    /**
     * Primitive boolean, so an unset record reads as false.
     */
    public boolean realmGet$reviewed();
    public String realmGet$reviewUrl();
    public String realmGet$reviewUrlText();
    public String realmGet$description();
    public String realmGet$category();
    public void realmSet$id(String value);
    public void realmSet$name(String value);
    public void realmSet$android(String value);
    public void realmSet$ios(String value);
    public void realmSet$logo(String value);
    public void realmSet$ratingBadges(RealmList<String> value);
    public void realmSet$reviewed(boolean value);
    public void realmSet$reviewUrl(String value);
    public void realmSet$reviewUrlText(String value);
    public void realmSet$description(String value);
    public void realmSet$category(String value);
}
