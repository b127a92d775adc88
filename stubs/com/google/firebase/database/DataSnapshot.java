/*
 * Replacement for Firebase's DataSnapshot: a copy of the value at a reference, whose children come
 * in the query's order and whose values map onto classes through Gson.
 */
package com.google.firebase.database;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Lacks Firebase's exists, getChildrenCount, child and the no-argument getValue.
 */
public class DataSnapshot {
    private static final Gson GSON = new Gson();

    private final DatabaseReference ref;
    final Object value;
    private final String orderBy;

    DataSnapshot(DatabaseReference ref, Object value, String orderBy) {
        this.ref = ref;
        this.value = value;
        this.orderBy = orderBy;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /**
     * Maps values through Gson by field name, while Firebase uses its own mapper over public
     * fields and getters and throws DatabaseException on a mismatch.
     */
    public <T> T getValue(Class<T> type) {
        return value == null ? null : GSON.fromJson(GSON.toJsonTree(value), type);
    }

    public boolean hasChild(String path) {
        return at(value, FirebaseDatabase.path(path)) != null;
    }

    /** By key (integer keys first, numerically), or by the orderByChild value with ties by key. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                children.add(new DataSnapshot(ref.child(e.getKey()), e.getValue(), null));
            }
        }
        final List<String> by = orderBy == null ? null : FirebaseDatabase.path(orderBy);
        Collections.sort(children, new Comparator<DataSnapshot>() {
            public int compare(DataSnapshot a, DataSnapshot b) {
                int c = by == null ? 0 : compareValues(at(a.value, by), at(b.value, by));
                return c != 0 ? c : compareKeys(a.getKey(), b.getKey());
            }
        });
        return children;
    }

    static Object at(Object node, List<String> path) {
        for (String part : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(part) : null;
        }
        return node;
    }

    private static int compareKeys(String a, String b) {
        Long x = integer(a), y = integer(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (x != null || y != null) {
            return x != null ? -1 : 1;
        }
        return a.compareTo(b);
    }

    private static Long integer(String key) {
        if (!key.matches("0|-?[1-9][0-9]{0,9}")) {
            return null;
        }
        long n = Long.parseLong(key);
        return n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE ? n : null;
    }

    /** Missing first, then false, true, numbers, strings and maps. */
    private static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0 || a == null || a instanceof Map) {
            return c;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a instanceof Boolean ? 0 : ((String) a).compareTo((String) b);
    }

    private static int rank(Object v) {
        if (v == null) {
            return 0;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 2 : 1;
        }
        return v instanceof Number ? 3 : v instanceof String ? 4 : 5;
    }
}
