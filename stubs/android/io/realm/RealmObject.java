package io.realm;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.realm.rx.ObjectChange;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Realm Java's io.realm.RealmObject (see Realm). A managed object is the stored instance itself, so its
 * fields are live; a deleted one, or what findFirstAsync gives when nothing matches, is no longer valid.
 */
public abstract class RealmObject implements RealmModel {
    boolean managed;
    boolean deleted;
    final Map<String, RealmList<Object>> lists = new HashMap<>();

    public final boolean isValid() {
        return !deleted;
    }

    /**
     * Always true here; Realm gives false until an async query has loaded the object.
     */
    public final boolean isLoaded() {
        return true;
    }

    public final void deleteFromRealm() {
        Realm.delete(Collections.singletonList(this));
    }

    public static <E extends RealmModel> void deleteFromRealm(E object) {
        ((RealmObject) object).deleteFromRealm();
    }

    @SuppressWarnings("unchecked")
    public final <E extends RealmObject> Flowable<E> asFlowable() {
        return Realm.flowable((E) this, this);
    }

    @SuppressWarnings("unchecked")
    public final <E extends RealmObject> Observable<ObjectChange<E>> asChangesetObservable() {
        return Realm.flowable(new ObjectChange<>((E) this), this).toObservable();
    }
}
