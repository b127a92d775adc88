/*
 * Replacement for the Firebase Realtime Database reference: a Query at a path that also writes.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path, null, null);
    }

    public DatabaseReference child(String path) {
        List<String> full = new ArrayList<>(this.path);
        full.addAll(FirebaseDatabase.path(path));
        return new DatabaseReference(db, full);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** Stores a String, Boolean, Number or Map (ServerValue.TIMESTAMP as the time now); null deletes. */
    public void setValue(Object value) {
        db.write(path, value);
    }

    public void removeValue() {
        db.write(path, null);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(db, path);
    }

    /** The tree is held in this process, so it is always in sync. */
    public void keepSynced(boolean keepSynced) {
    }
}
