package io.realm;

/** Stand-in for Realm Java's io.realm.RealmConfiguration (see Realm): the in-memory store needs no settings. */
public class RealmConfiguration {
    public static class Builder {
        /**
         * Ignores every setting; Realm's Builder carries name, schema version and more.
         */
        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
