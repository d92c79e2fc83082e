package io.realm;

import java.util.List;

/** Stand-in for Realm Java's io.realm.OrderedRealmCollection (see Realm): what RealmResults and RealmList share. */
public interface OrderedRealmCollection<E> extends List<E> {
}
