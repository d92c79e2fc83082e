/*
 * Realm accessor pairs for one search event: the user and device, a nullable Long time, the
 * engine, and the list of search terms.
 */
package io.realm;

public interface com_obtavan_netnanny_core_model_SearchEventRealmProxyInterface {
    public String realmGet$id();
    public String realmGet$userId();
    public String realmGet$deviceId();
    public Long realmGet$time();
    public String realmGet$engine();
    public RealmList<String> realmGet$searchTerms();
    public void realmSet$id(String value);
    public void realmSet$userId(String value);
    public void realmSet$deviceId(String value);
    public void realmSet$time(Long value);
    public void realmSet$engine(String value);
    public void realmSet$searchTerms(RealmList<String> value);
}
