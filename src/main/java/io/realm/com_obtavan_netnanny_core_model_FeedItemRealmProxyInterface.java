/*
 * Realm accessor pairs for a feed item, the widest record here: ids linking it to a user, device,
 * named location and mode, event times, display text and links, search data and a list of attached
 * applications. Every field has one getter and one setter. The object-typed fields may carry null,
 * while time stays a primitive long.
 */
package io.realm;

import com.obtavan.netnanny.core.model.FeedItemApplication;

import java.util.Date;

public interface com_obtavan_netnanny_core_model_FeedItemRealmProxyInterface {
    public String realmGet$id();
    public String realmGet$type();
    public String realmGet$userId();
    public String realmGet$namedLocationId();
    public String realmGet$itemType();
    public String realmGet$deviceId();
    /**
     * RealmList<String> holds plain string values, not links to other Realm objects.
     */
    public RealmList<String> realmGet$searchTerms();
    public RealmList<String> realmGet$categoryIds();
    public String realmGet$url();
    public Date realmGet$datetime();
    public Date realmGet$beginTime();
    public Date realmGet$endTime();
    public Date realmGet$nextTransitionTime();
    public String realmGet$registrationStep();
    public String realmGet$packageOrBundleId();
    public String realmGet$label();
    public String realmGet$title();
    public String realmGet$linkText();
    public String realmGet$adviceUrl();
    public String realmGet$iconUrl();
    public String realmGet$requestId();
    /**
     * Primitive long, so an unset value reads as 0 rather than null, unlike the Date fields beside
     * it.
     */
    public long realmGet$time();
    public String realmGet$explanationText();
    public String realmGet$reason();
    public String realmGet$engine();
    public String realmGet$action();
    public Date realmGet$installed();
    /**
     * Boxed Integer, so it may be null and must be checked before unboxing.
     */
    public Integer realmGet$expireEpochInSeconds();
    /**
     * Unlike the string lists, this RealmList links to separate FeedItemApplication objects.
     */
    public RealmList<FeedItemApplication> realmGet$applications();
    public String realmGet$params();
    public String realmGet$currentModeId();
    public void realmSet$id(String value);
    public void realmSet$type(String value);
    public void realmSet$userId(String value);
    public void realmSet$namedLocationId(String value);
    public void realmSet$itemType(String value);
    public void realmSet$deviceId(String value);
    public void realmSet$searchTerms(RealmList<String> value);
    public void realmSet$categoryIds(RealmList<String> value);
    public void realmSet$url(String value);
    public void realmSet$datetime(Date value);
    public void realmSet$beginTime(Date value);
    public void realmSet$endTime(Date value);
    public void realmSet$nextTransitionTime(Date value);
    public void realmSet$registrationStep(String value);
    public void realmSet$packageOrBundleId(String value);
    public void realmSet$label(String value);
    public void realmSet$title(String value);
    public void realmSet$linkText(String value);
    public void realmSet$adviceUrl(String value);
    public void realmSet$iconUrl(String value);
    public void realmSet$requestId(String value);
    public void realmSet$time(long value);
    public void realmSet$explanationText(String value);
    public void realmSet$reason(String value);
    public void realmSet$engine(String value);
    public void realmSet$action(String value);
    public void realmSet$installed(Date value);
    public void realmSet$expireEpochInSeconds(Integer value);
    /**
     * The setter takes a whole list and so replaces the attached applications as one unit.
     */
    public void realmSet$applications(RealmList<FeedItemApplication> value);
    public void realmSet$params(String value);
    public void realmSet$currentModeId(String value);
}
