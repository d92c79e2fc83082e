/*
 * Realm accessor pairs for a category setting's persisted fields; every field except owner has
 * both a getter and a setter.
 */
package io.realm;

import com.obtavan.netnanny.core.model.User;

public interface com_obtavan_netnanny_core_model_CategorySettingRealmProxyInterface {
    public String realmGet$id();
    public String realmGet$modeId();
    public String realmGet$categoryId();
    /**
     * Primitive boolean, so it can never be null, unlike a boxed field.
     */
    public boolean realmGet$mask();
    public String realmGet$action();
    public boolean realmGet$isCustomizable();
    /**
     * A RealmResults of owning users is read-only, so no setter is declared for it.
     */
    public RealmResults<User> realmGet$owner();
    public boolean realmGet$log();
    public void realmSet$id(String value);
    public void realmSet$modeId(String value);
    public void realmSet$categoryId(String value);
    public void realmSet$mask(boolean value);
    public void realmSet$action(String value);
    public void realmSet$isCustomizable(boolean value);
    public void realmSet$log(boolean value);
}
