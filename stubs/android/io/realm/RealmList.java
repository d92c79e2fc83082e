package io.realm;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for Realm Java's io.realm.RealmList (see Realm). A managed object's list field keeps one RealmList, which a
 * commit refills when another list was assigned to the field.
 */
public class RealmList<E> extends ArrayList<E> implements OrderedRealmCollection<E> {
    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... items) {
        super(Arrays.asList(items));
    }
}
