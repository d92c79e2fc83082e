package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Stand-in for Realm Java's io.realm.RealmQuery (see Realm). Each condition changes this query and returns it. A field
 * path may pass through links, lists and backlinks ("owner.id"); a condition holds when any value on the path meets it.
 */
public class RealmQuery<E> {
    private final Class<E> type;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private final List<Comparator<Object>> order = new ArrayList<>();

    RealmQuery(Class<E> type) {
        this.type = type;
    }

    private RealmQuery<E> any(String field, Predicate<Object> test) {
        conditions.add(row -> Realm.values(row, field).stream().anyMatch(test));
        return this;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return any(field, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return any(field, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> notEqualTo(String field, String value) {
        return any(field, v -> !Objects.equals(v, value));
    }

    public RealmQuery<E> in(String field, String[] values) {
        List<String> all = values == null ? new ArrayList<>() : Arrays.asList(values);
        return any(field, all::contains);
    }

    public RealmQuery<E> contains(String field, String value) {
        return any(field, v -> v instanceof String && ((String) v).contains(value));
    }

    public RealmQuery<E> isEmpty(String field) {
        conditions.add(row -> Realm.values(row, field).stream().allMatch(""::equals));
        return this;
    }

    public RealmQuery<E> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String field, Sort sort) {
        Comparator<Object> byValue = (a, b) -> compare(first(a, field), first(b, field));
        order.add(sort == Sort.DESCENDING ? byValue.reversed() : byValue);
        return this;
    }

    private static Object first(Object row, String field) {
        List<Object> values = Realm.values(row, field);
        return values.isEmpty() ? null : values.get(0);
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null) return a == b ? 0 : a == null ? -1 : 1;
        return ((Comparable<Object>) a).compareTo(b);
    }

    /**
     * A field with no numeric values, a non-numeric field included, gives null in this stub; Realm
     * Java throws IllegalArgumentException for a field that is not of a number type.
     */
    public Number max(String field) {
        Number max = null;
        for (Object row : run(conditions, order)) {
            for (Object v : Realm.values(row, field)) {
                if (v instanceof Number && (max == null || ((Number) v).doubleValue() > max.doubleValue())) {
                    max = (Number) v;
                }
            }
        }
        if (max instanceof Float || max instanceof Double) return max.doubleValue();
        return max == null ? null : max.longValue();
    }

    public RealmResults<E> findAll() {
        List<Predicate<Object>> c = new ArrayList<>(conditions);
        List<Comparator<Object>> o = new ArrayList<>(order);
        return new RealmResults<>(() -> run(c, o));
    }

    public RealmResults<E> findAllAsync() {
        return findAll();
    }

    public E findFirst() {
        List<E> all = run(conditions, order);
        return all.isEmpty() ? null : all.get(0);
    }

    public E findFirstAsync() {
        E first = findFirst();
        if (first != null) return first;
        RealmObject none = Realm.newInstance(type);
        none.deleted = true;
        return type.cast(none);
    }

    @SuppressWarnings("unchecked")
    private List<E> run(List<Predicate<Object>> c, List<Comparator<Object>> o) {
        Realm.lock.lock();
        try {
            List<E> rows = new ArrayList<>();
            for (RealmObject row : Realm.table(type)) {
                if (c.stream().allMatch(p -> p.test(row))) rows.add((E) row);
            }
            for (int i = o.size() - 1; i >= 0; i--) rows.sort(o.get(i));
            return rows;
        } finally {
            Realm.lock.unlock();
        }
    }
}
