/*
 * Realm accessor pairs for a named mode with a default flag and the id of a parent mode.
 */
package io.realm;

public interface com_obtavan_netnanny_core_model_UserModeRealmProxyInterface {
    public String realmGet$id();
    public String realmGet$name();
    public boolean realmGet$isDefault();
    public String realmGet$parentModeId();
    public void realmSet$id(String value);
    public void realmSet$name(String value);
    public void realmSet$isDefault(boolean value);
    public void realmSet$parentModeId(String value);
}
