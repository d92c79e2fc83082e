package io.realm;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.realm.rx.CollectionChange;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

/**
 * Stand-in for Realm Java's io.realm.RealmResults (see Realm): live results, run again from their query when the
 * store has changed since, and always inside a transaction. Loaded at once, also when asked for asynchronously.
 */
public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final Supplier<List<E>> query;
    private List<E> rows;
    private long seen;

    RealmResults(Supplier<List<E>> query) {
        this.query = query;
    }

    private List<E> rows() {
        Realm.lock.lock();
        try {
            if (rows == null || seen != Realm.version || Realm.lock.getHoldCount() > 1) {
                rows = Collections.unmodifiableList(query.get());
                seen = Realm.version;
            }
            return rows;
        } finally {
            Realm.lock.unlock();
        }
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return rows().iterator();
    }

    public boolean isValid() {
        return true;
    }

    public boolean isLoaded() {
        return true;
    }

    /**
     * Needs no open transaction in this stub, unlike Realm Java, which throws
     * IllegalStateException when deleting outside one.
     */
    public boolean deleteAllFromRealm() {
        List<E> all = new ArrayList<>(rows());
        Realm.delete(all);
        return !all.isEmpty();
    }

    public Flowable<RealmResults<E>> asFlowable() {
        return Realm.flowable(this, this);
    }

    public Observable<CollectionChange<RealmResults<E>>> asChangesetObservable() {
        return Realm.flowable(new CollectionChange<>(this), this).toObservable();
    }
}
