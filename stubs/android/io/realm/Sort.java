package io.realm;

/** Stand-in for Realm Java's io.realm.Sort (see Realm). */
public enum Sort {
    ASCENDING, DESCENDING
}
