/*
 * Realm accessor pairs for a user's basic profile: name, gender, avatar id, and an age held as a
 * boxed Integer that may be null.
 */
package io.realm;

public interface com_obtavan_netnanny_core_model_UserBaseInfoRealmProxyInterface {
    public String realmGet$id();
    public String realmGet$name();
    public String realmGet$gender();
    public Integer realmGet$age();
    public String realmGet$avatarId();
    public void realmSet$id(String value);
    public void realmSet$name(String value);
    public void realmSet$gender(String value);
    public void realmSet$age(Integer value);
    public void realmSet$avatarId(String value);
}
