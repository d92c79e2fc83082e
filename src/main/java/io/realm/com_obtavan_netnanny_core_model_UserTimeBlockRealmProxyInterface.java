/*
 * Realm accessor pairs for a scheduled block within a mode, with a name, an int start time, days
 * held as a String and an int duration in seconds.
 */
package io.realm;

public interface com_obtavan_netnanny_core_model_UserTimeBlockRealmProxyInterface {
    public String realmGet$id();
    public String realmGet$modeId();
    public String realmGet$name();
    public int realmGet$startTime();
    public String realmGet$days();
    public int realmGet$durationInSeconds();
    public boolean realmGet$isDefault();
    /**
     * isRepeating is a boxed Boolean and may be null, unlike the primitive isDefault.
     */
    public Boolean realmGet$isRepeating();
    public void realmSet$id(String value);
    public void realmSet$modeId(String value);
    public void realmSet$name(String value);
    public void realmSet$startTime(int value);
    public void realmSet$days(String value);
    public void realmSet$durationInSeconds(int value);
    public void realmSet$isDefault(boolean value);
    public void realmSet$isRepeating(Boolean value);
}
