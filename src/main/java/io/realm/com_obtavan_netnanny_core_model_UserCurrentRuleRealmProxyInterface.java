/*
 * Realm accessor pairs for the rule a user is currently under: a mode id, a start time kept as a
 * String, an optional duration in minutes, and a reason.
 */
package io.realm;

public interface com_obtavan_netnanny_core_model_UserCurrentRuleRealmProxyInterface {
    public String realmGet$id();
    public String realmGet$modeId();
    public String realmGet$startTime();
    public Integer realmGet$durationInMinutes();
    public String realmGet$reason();
    public void realmSet$id(String value);
    public void realmSet$modeId(String value);
    public void realmSet$startTime(String value);
    public void realmSet$durationInMinutes(Integer value);
    public void realmSet$reason(String value);
}
