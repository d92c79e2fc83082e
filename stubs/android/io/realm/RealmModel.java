package io.realm;

/** Stand-in for Realm Java's io.realm.RealmModel (see Realm): the mark of a stored model class. */
public interface RealmModel {
}
