/*
 * Replacement for Firebase's OnDisconnect: writes kept until FirebaseDatabase.goOffline() runs them.
 */
package com.google.firebase.database;

import java.util.List;

public class OnDisconnect {
    private final FirebaseDatabase db;
    private final List<String> path;

    OnDisconnect(FirebaseDatabase db, List<String> path) {
        this.db = db;
        this.path = path;
    }

    /**
     * Returns nothing; Firebase's returns a Task.
     */
    public void setValue(Object value) {
        db.addOnDisconnect(path, value);
    }

    public void removeValue() {
        db.addOnDisconnect(path, null);
    }
}
