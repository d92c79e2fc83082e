/*
 * Realm accessor pairs for an application installed on a device, covering its identifiers, display
 * text, links, platform, install date and version; each of the eleven fields has exactly one
 * getter and one setter.
 */
package io.realm;

import java.util.Date;

public interface com_obtavan_netnanny_core_model_DeviceApplicationRealmProxyInterface {
    public String realmGet$id();
    public String realmGet$applicationId();
    public String realmGet$deviceId();
    public String realmGet$label();
    public String realmGet$packageOrBundleId();
    public String realmGet$description();
    public String realmGet$iconUrl();
    public String realmGet$storeUrl();
    public String realmGet$platform();
    /**
     * Being a reference type, the returned Date may need a null check before use.
     */
    public Date realmGet$installDate();
    public String realmGet$installedVersion();
    public void realmSet$id(String value);
    public void realmSet$applicationId(String value);
    public void realmSet$deviceId(String value);
    public void realmSet$label(String value);
    public void realmSet$packageOrBundleId(String value);
    public void realmSet$description(String value);
    public void realmSet$iconUrl(String value);
    public void realmSet$storeUrl(String value);
    public void realmSet$platform(String value);
    public void realmSet$installDate(Date value);
    public void realmSet$installedVersion(String value);
}
