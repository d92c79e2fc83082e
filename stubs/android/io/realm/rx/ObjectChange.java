package io.realm.rx;

import io.realm.RealmModel;

/** Stand-in for Realm Java's io.realm.rx.ObjectChange (see io.realm.Realm): a live object after a change. */
public class ObjectChange<E extends RealmModel> {
    private final E object;

    /**
     * Holds no changeset here, unlike Realm's, which also carries one.
     */
    public ObjectChange(E object) {
        this.object = object;
    }

    public E getObject() {
        return object;
    }
}
