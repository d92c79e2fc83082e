/*
 * Realm accessor pairs for a user's setting for one social app or service, with an action string,
 * an icon link and two boolean flags.
 */
package io.realm;

public interface com_obtavan_netnanny_core_model_SocialMediaSettingRealmProxyInterface {
    public String realmGet$id();
    public String realmGet$userId();
    public String realmGet$appName();
    public String realmGet$appAction();
    public String realmGet$iconUrl();
    /**
     * Both flags are primitive boolean, so null is not possible.
     */
    public boolean realmGet$isApplication();
    public boolean realmGet$supportsProtection();
    public void realmSet$id(String value);
    public void realmSet$userId(String value);
    public void realmSet$appName(String value);
    public void realmSet$appAction(String value);
    public void realmSet$iconUrl(String value);
    public void realmSet$isApplication(boolean value);
    public void realmSet$supportsProtection(boolean value);
}
