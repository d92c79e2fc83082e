/*
 * Realm accessor pairs for a custom category: three string fields plus two RealmList<String> lists
 * of urls and keywords, each with a getter and a setter.
 */
package io.realm;

public interface com_obtavan_netnanny_core_model_CustomCategoryRealmProxyInterface {
    public String realmGet$id();
    public String realmGet$description();
    public String realmGet$groupId();
    public RealmList<String> realmGet$urls();
    public RealmList<String> realmGet$keywords();
    public void realmSet$id(String value);
    public void realmSet$description(String value);
    public void realmSet$groupId(String value);
    public void realmSet$urls(RealmList<String> value);
    public void realmSet$keywords(RealmList<String> value);
}
