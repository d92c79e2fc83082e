package io.realm.rx;

import io.realm.OrderedRealmCollection;

/** Stand-in for Realm Java's io.realm.rx.CollectionChange (see io.realm.Realm): a live collection after a change. */
public class CollectionChange<E extends OrderedRealmCollection> {
    private final E collection;

    /**
     * Holds no changeset here, unlike Realm's, which also carries one.
     */
    public CollectionChange(E collection) {
        this.collection = collection;
    }

    public E getCollection() {
        return collection;
    }
}
