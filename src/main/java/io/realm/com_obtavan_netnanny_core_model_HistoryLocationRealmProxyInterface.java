/*
 * Realm accessor pairs for one recorded location point of a user's device, holding coordinates,
 * accuracy, speed, address text, and start and end times.
 */
package io.realm;

import java.util.Date;

public interface com_obtavan_netnanny_core_model_HistoryLocationRealmProxyInterface {
    public String realmGet$id();
    public String realmGet$userId();
    public String realmGet$deviceId();
    public String realmGet$namedLocationId();
    public String realmGet$action();
    /**
     * Boxed Long, unlike the primitive long time fields in other records, so this start time may
     * be null.
     */
    public Long realmGet$time();
    public Date realmGet$endTime();
    /**
     * Coordinates are primitive float, so they are never null and default to 0.
     */
    public float realmGet$latitude();
    public float realmGet$longitude();
    public Double realmGet$accuracy();
    public Integer realmGet$speed();
    public String realmGet$friendlyName();
    public String realmGet$address();
    public void realmSet$id(String value);
    public void realmSet$userId(String value);
    public void realmSet$deviceId(String value);
    public void realmSet$namedLocationId(String value);
    public void realmSet$action(String value);
    public void realmSet$time(Long value);
    public void realmSet$endTime(Date value);
    public void realmSet$latitude(float value);
    public void realmSet$longitude(float value);
    public void realmSet$accuracy(Double value);
    public void realmSet$speed(Integer value);
    public void realmSet$friendlyName(String value);
    public void realmSet$address(String value);
}
