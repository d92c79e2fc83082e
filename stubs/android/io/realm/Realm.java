package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for Realm Java (io.realm.Realm), whose engine is native Android code that can't load here: an in-memory
 * object store shared by the process (Realm.init starts it empty, as a new install's file), guarded by one lock.
 * Managed objects are the stored instances themselves. A transaction, async ones too, runs at once on the calling
 * thread; its commit takes in the unmanaged objects linked to stored ones, then tells the live views (Rx, adapters)
 * that changed, on the looper of the thread that made them (at once on a thread without a looper).
 */
public class Realm implements Closeable {
    static final ReentrantLock lock = new ReentrantLock();
    static long version;
    private static Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
    private static final List<Watch> watches = new CopyOnWriteArrayList<>();
    private static final Map<Class<?>, List<Field>> fieldsOf = new ConcurrentHashMap<>();
    private static volatile RealmConfiguration defaultConfiguration;

    public interface Transaction {
        void execute(Realm realm);
    }

    public static void init(Context context) {
        lock.lock();
        try {
            tables = new HashMap<>();
            watches.clear();
            version++;
            defaultConfiguration = new RealmConfiguration.Builder().build();
        } finally {
            lock.unlock();
        }
    }

    /**
     * A null configuration is taken without complaint in this stub, unlike Realm Java, which
     * throws IllegalArgumentException for null; here it only makes the next getDefaultInstance
     * throw.
     */
    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm();
    }

    /**
     * Releases nothing and leaves the instance usable, unlike Realm Java, where each
     * getDefaultInstance must be matched by close and a closed instance throws
     * IllegalStateException when used.
     */
    @Override
    public void close() {
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public void executeTransaction(Transaction transaction) {
        lock.lock();
        // A call made inside another transaction joins it, and only the outermost one commits and
        // notifies; Realm Java instead throws IllegalStateException when a write transaction is
        // started inside another.
        boolean outer = lock.getHoldCount() == 1;
        try {
            transaction.execute(this);
        } finally {
            try {
                // The commit runs even when the transaction threw, so its changes stay in the
                // store; Realm Java cancels the transaction and rolls its changes back before
                // rethrowing.
                if (outer) commit();
            } finally {
                lock.unlock();
            }
        }
        if (outer) {
            for (Watch w : watches) {
                if (w.handler == null) w.run();
                else w.handler.post(w);
            }
        }
    }

    public void executeTransactionAsync(Transaction transaction) {
        executeTransaction(transaction);
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        lock.lock();
        try {
            return (E) manage((RealmObject) object, new IdentityHashMap<>());
        } finally {
            lock.unlock();
        }
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> managed = new ArrayList<>();
        for (E o : objects) managed.add(copyToRealmOrUpdate(o));
        return managed;
    }

    public void insertOrUpdate(RealmModel object) {
        copyToRealmOrUpdate(object);
    }

    public void insertOrUpdate(Collection<? extends RealmModel> objects) {
        for (RealmModel o : objects) copyToRealmOrUpdate(o);
    }

    /**
     * Copies unmanaged and deleted objects too, unlike Realm Java, which throws
     * IllegalArgumentException for an object that is not managed or no longer valid.
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E object) {
        lock.lock();
        try {
            return (E) detach(object, new IdentityHashMap<>());
        } finally {
            lock.unlock();
        }
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E o : objects) copies.add(copyFromRealm(o));
        return copies;
    }

    /**
     * Needs no open transaction in this stub, unlike Realm Java, which throws
     * IllegalStateException outside one.
     */
    public void deleteAll() {
        lock.lock();
        try {
            for (List<RealmObject> t : tables.values()) for (RealmObject o : t) o.deleted = true;
            tables.clear();
            version++;
        } finally {
            lock.unlock();
        }
    }

    // The store.

    static List<RealmObject> table(Class<?> clazz) {
        return tables.computeIfAbsent(clazz, c -> new ArrayList<>());
    }

    static RealmObject newInstance(Class<?> clazz) {
        try {
            java.lang.reflect.Constructor<?> c = clazz.getDeclaredConstructor();
            c.setAccessible(true);
            return (RealmObject) c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(clazz + " needs a constructor without arguments", e);
        }
    }

    private static RealmObject manage(RealmObject object, Map<RealmObject, RealmObject> done) {
        if (object.managed) return object;
        RealmObject m = done.get(object);
        if (m != null) return m;
        Class<?> clazz = object.getClass();
        Field key = null;
        for (Field f : fields(clazz)) if (f.isAnnotationPresent(PrimaryKey.class)) key = f;
        if (key != null) {
            Object id = get(key, object);
            for (RealmObject o : table(clazz)) if (Objects.equals(get(key, o), id)) m = o;
        }
        if (m == null) {
            m = newInstance(clazz);
            m.managed = true;
            table(clazz).add(m);
            version++;
            RealmObject target = m;
            for (Field f : fields(clazz)) {
                if (f.isAnnotationPresent(LinkingObjects.class)) {
                    set(f, m, new RealmResults<>(() -> linking(target, f)));
                }
            }
        }
        done.put(object, m);
        for (Field f : fields(clazz)) {
            if (f.isAnnotationPresent(LinkingObjects.class)) continue;
            Object v = get(f, object);
            if (v instanceof RealmObject) v = manage((RealmObject) v, done);
            else if (RealmList.class.isAssignableFrom(f.getType())) v = fill(m, f, (List<?>) v, done);
            else if (v instanceof Date) v = new Date(((Date) v).getTime());
            set(f, m, v);
        }
        return m;
    }

    /** Puts the items, taken in, into the one list that a stored object keeps for the field. */
    private static RealmList<Object> fill(RealmObject owner, Field f, List<?> items, Map<RealmObject, RealmObject> done) {
        List<Object> values = items == null ? new ArrayList<>() : new ArrayList<>(items);
        RealmList<Object> list = owner.lists.computeIfAbsent(f.getName(), n -> new RealmList<>());
        list.clear();
        for (Object v : values) {
            if (!(v instanceof RealmObject)) list.add(v);
            else if (!((RealmObject) v).deleted) list.add(manage((RealmObject) v, done));
        }
        return list;
    }

    /** The objects whose field named by the @LinkingObjects annotation links to the target. */
    private static List<Object> linking(RealmObject target, Field backlink) {
        Class<?> source = (Class<?>) ((ParameterizedType) backlink.getGenericType()).getActualTypeArguments()[0];
        String name = backlink.getAnnotation(LinkingObjects.class).value();
        List<Object> owners = new ArrayList<>();
        for (RealmObject o : table(source)) {
            Object v = get(field(source, name), o);
            if (v == target || v instanceof List && ((List<?>) v).stream().anyMatch(x -> x == target)) owners.add(o);
        }
        return owners;
    }

    private static void commit() {
        Map<RealmObject, RealmObject> done = new IdentityHashMap<>();
        for (List<RealmObject> t : new ArrayList<>(tables.values())) {
            for (RealmObject o : new ArrayList<>(t)) {
                for (Field f : fields(o.getClass())) {
                    if (f.isAnnotationPresent(LinkingObjects.class)) continue;
                    Object v = get(f, o);
                    if (v instanceof RealmObject && !((RealmObject) v).managed) {
                        set(f, o, manage((RealmObject) v, done));
                    } else if (RealmList.class.isAssignableFrom(f.getType())) {
                        List<?> l = (List<?>) v;
                        if (l != o.lists.get(f.getName()) || l.stream().anyMatch(x -> x instanceof RealmObject && !((RealmObject) x).managed)) {
                            set(f, o, fill(o, f, l, done));
                        }
                    }
                }
            }
        }
        version++;
    }

    static void delete(Collection<?> objects) {
        lock.lock();
        try {
            for (Object o : objects) if (((RealmObject) o).managed) ((RealmObject) o).deleted = true;
            for (List<RealmObject> t : tables.values()) t.removeIf(o -> o.deleted);
            for (List<RealmObject> t : tables.values()) {
                for (RealmObject o : t) {
                    for (Field f : fields(o.getClass())) {
                        if (f.isAnnotationPresent(LinkingObjects.class)) continue;
                        Object v = get(f, o);
                        if (v instanceof RealmObject && ((RealmObject) v).deleted) set(f, o, null);
                        else if (v instanceof List) ((List<?>) v).removeIf(x -> x instanceof RealmObject && ((RealmObject) x).deleted);
                    }
                }
            }
            version++;
        } finally {
            lock.unlock();
        }
    }

    private static Object detach(Object v, Map<RealmObject, RealmObject> done) {
        if (v instanceof RealmObject) {
            RealmObject o = (RealmObject) v;
            RealmObject copy = done.get(o);
            if (copy != null) return copy;
            copy = newInstance(o.getClass());
            done.put(o, copy);
            for (Field f : fields(o.getClass())) {
                if (!f.isAnnotationPresent(LinkingObjects.class)) set(f, copy, detach(get(f, o), done));
            }
            return copy;
        }
        if (v instanceof List) {
            RealmList<Object> list = new RealmList<>();
            for (Object x : (List<?>) v) list.add(detach(x, done));
            return list;
        }
        return v instanceof Date ? new Date(((Date) v).getTime()) : v;
    }

    // Fields and paths.

    static List<Field> fields(Class<?> clazz) {
        return fieldsOf.computeIfAbsent(clazz, c -> {
            List<Field> all = new ArrayList<>();
            for (Class<?> k = c; k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0 || f.isSynthetic()) continue;
                    f.setAccessible(true);
                    all.add(f);
                }
            }
            return all;
        });
    }

    private static Field field(Class<?> clazz, String name) {
        for (Field f : fields(clazz)) if (f.getName().equals(name)) return f;
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getSimpleName());
    }

    private static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object o, Object v) {
        try {
            f.set(o, v);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The values at the end of a field path ("owners.id"), through links, lists and backlinks. */
    static List<Object> values(Object row, String path) {
        List<Object> at = Collections.singletonList(row);
        for (String name : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object o : at) {
                if (o == null) continue;
                Field f = field(o.getClass(), name);
                Object v = f.isAnnotationPresent(LinkingObjects.class) ? linking((RealmObject) o, f) : get(f, o);
                if (v instanceof List) next.addAll((List<?>) v);
                else next.add(v);
            }
            at = next;
        }
        return at;
    }

    // Live views.

    static final class Watch implements Runnable {
        final Handler handler;
        final Object watched;
        final Runnable changed;
        Object last;
        volatile boolean on = true;

        Watch(Object watched, Runnable changed) {
            Looper looper = Looper.myLooper();
            this.handler = looper == null ? null : new Handler(looper);
            this.watched = watched;
            this.changed = changed;
            this.last = state(watched);
        }

        @Override
        public void run() {
            Object now = state(watched);
            if (on && !now.equals(last)) {
                last = now;
                changed.run();
            }
        }
    }

    /** Tells changed when a commit changes the watched object or collection, or its links three steps deep. */
    static Watch watch(Object watched, Runnable changed) {
        Watch w = new Watch(watched, changed);
        watches.add(w);
        return w;
    }

    static void unwatch(Watch w) {
        w.on = false;
        watches.remove(w);
    }

    static <T> Flowable<T> flowable(T value, Object watched) {
        return Flowable.create(emitter -> {
            Watch w = watch(watched, () -> emitter.onNext(value));
            emitter.setCancellable(() -> unwatch(w));
            emitter.onNext(value);
        }, BackpressureStrategy.LATEST);
    }

    private static Object state(Object watched) {
        lock.lock();
        try {
            return state(watched, 3);
        } finally {
            lock.unlock();
        }
    }

    private static Object state(Object v, int depth) {
        if (v instanceof RealmObject) {
            RealmObject o = (RealmObject) v;
            if (o.deleted) return "deleted";
            List<Object> s = new ArrayList<>();
            s.add(System.identityHashCode(o));
            if (depth > 0) {
                for (Field f : fields(o.getClass())) {
                    if (!f.isAnnotationPresent(LinkingObjects.class)) s.add(state(get(f, o), depth - 1));
                }
            }
            return s;
        }
        if (v instanceof List) {
            List<Object> s = new ArrayList<>();
            for (Object x : (List<?>) v) s.add(state(x, depth));
            return s;
        }
        return v instanceof Date ? ((Date) v).getTime() : String.valueOf(v);
    }
}
