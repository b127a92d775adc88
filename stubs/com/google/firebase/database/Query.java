/*
 * Replacement for the Firebase Realtime Database Query: a path with an optional orderByChild and
 * equalTo, whose listeners are served by the in-memory FirebaseDatabase.
 */
package com.google.firebase.database;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lacks Firebase's limitToFirst, startAt, endAt and orderByKey.
 */
public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    final String orderBy;
    final String equalTo;

    Query(FirebaseDatabase db, List<String> path, String orderBy, String equalTo) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    /**
     * A second orderByChild replaces the first here, while Firebase throws for a second orderBy
     * call.
     */
    public Query orderByChild(String key) {
        return new Query(db, path, key, equalTo);
    }

    /** Keeps the children whose orderByChild value is this string. */
    public Query equalTo(String value) {
        // A second equalTo replaces the first, while Firebase throws.
        return new Query(db, path, orderBy, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.register(this, listener, null, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.register(this, listener, null, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.register(this, null, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unregister(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.unregister(listener);
    }

    DataSnapshot snapshot() {
        Object value = db.read(path);
        if (equalTo != null && value instanceof Map) {
            Map<String, Object> kept = new HashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                if (equalTo.equals(DataSnapshot.at(e.getValue(), FirebaseDatabase.path(orderBy)))) {
                    kept.put(e.getKey(), e.getValue());
                }
            }
            value = kept.isEmpty() ? null : kept;
        }
        return new DataSnapshot(new DatabaseReference(db, path), value, orderBy);
    }
}
