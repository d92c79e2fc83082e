/*
 * Realm accessor pairs for a saved named place: name, action, float coordinates, an optional
 * accuracy, address, enter and exit flags, and a list of child ids.
 */
package io.realm;

public interface com_obtavan_netnanny_core_model_NamedLocationRealmProxyInterface {
    public String realmGet$id();
    public String realmGet$name();
    public String realmGet$action();
    public float realmGet$latitude();
    public float realmGet$longitude();
    /**
     * Boxed Float, so accuracy may be absent while latitude and longitude always hold a number.
     */
    public Float realmGet$accuracy();
    public String realmGet$address();
    public boolean realmGet$enter();
    public boolean realmGet$exit();
    public RealmList<String> realmGet$childrenIds();
    public void realmSet$id(String value);
    public void realmSet$name(String value);
    public void realmSet$action(String value);
    public void realmSet$latitude(float value);
    public void realmSet$longitude(float value);
    public void realmSet$accuracy(Float value);
    public void realmSet$address(String value);
    public void realmSet$enter(boolean value);
    public void realmSet$exit(boolean value);
    public void realmSet$childrenIds(RealmList<String> value);
}
