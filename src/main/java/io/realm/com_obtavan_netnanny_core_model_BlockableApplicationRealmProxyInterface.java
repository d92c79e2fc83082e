/*
 * Declares one getter and one setter for each field of a blockable application record, so code
 * typed against this interface can read and write those fields through the dollar-named accessors.
 */
package io.realm;

public interface com_obtavan_netnanny_core_model_BlockableApplicationRealmProxyInterface {
    public java.lang.String realmGet$id();
    public void realmSet$id(java.lang.String value);
    public java.lang.String realmGet$packageOrBundleId();
    public void realmSet$packageOrBundleId(java.lang.String value);
    public java.lang.String realmGet$platform();
    public void realmSet$platform(java.lang.String value);
    public java.lang.String realmGet$label();
    public void realmSet$label(java.lang.String value);
    public java.lang.String realmGet$storeUrl();
    public void realmSet$storeUrl(java.lang.String value);
    public java.lang.String realmGet$iconUrl();
    public void realmSet$iconUrl(java.lang.String value);
    /**
     * Unlike the other fields, this flag is a primitive boolean, so it cannot hold null.
     */
    public boolean realmGet$isSocialMediaApplication();
    public void realmSet$isSocialMediaApplication(boolean value);
    /**
     * A Realm list of AssociatedApplication objects, so one record can link to many associated
     * applications.
     */
    public io.realm.RealmList<com.obtavan.netnanny.core.model.AssociatedApplication> realmGet$associatedApplications();
    public void realmSet$associatedApplications(io.realm.RealmList<com.obtavan.netnanny.core.model.AssociatedApplication> value);
}
