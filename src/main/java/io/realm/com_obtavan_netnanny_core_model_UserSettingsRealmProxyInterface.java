/*
 * Realm accessor pairs for a user's protection switches: removal protection, blocking Android
 * settings, forced safe search, child requests and profanity masking.
 */
package io.realm;

public interface com_obtavan_netnanny_core_model_UserSettingsRealmProxyInterface {
    public String realmGet$id();
    /**
     * All five switches are primitive boolean, so each is always true or false and never null.
     */
    public boolean realmGet$isRemovalProtectionEnabled();
    public boolean realmGet$isBlockAndroidSettingsEnabled();
    public boolean realmGet$isForceSafeSearchEnabled();
    public boolean realmGet$isRequestsFromChildEnabled();
    public boolean realmGet$isMaskProfanityEnabled();
    public void realmSet$id(String value);
    public void realmSet$isRemovalProtectionEnabled(boolean value);
    public void realmSet$isBlockAndroidSettingsEnabled(boolean value);
    public void realmSet$isForceSafeSearchEnabled(boolean value);
    public void realmSet$isRequestsFromChildEnabled(boolean value);
    public void realmSet$isMaskProfanityEnabled(boolean value);
}
