/*
 * Replacement for the Firebase Realtime Database client and its server (not served by the
 * registry): one in-memory JSON tree per process (per Application), with value and child listeners
 * whose events are posted to the main Looper, onDisconnect writes run by goOffline(),
 * .info/connected, and a read rule (denyRead) that cancels the listeners of a refused path.
 */
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static Application owner;
    private static FirebaseDatabase instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private final List<Object[]> onDisconnect = new ArrayList<>();
    private final List<List<String>> denied = new ArrayList<>();

    private FirebaseDatabase() {
        root = set(null, path(".info/connected"), 0, true);
    }

    public static synchronized FirebaseDatabase getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || owner != app) {
            instance = new FirebaseDatabase();
            owner = app;
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path(path));
    }

    /** Drops the connection: the pending onDisconnect writes run once, and .info/connected turns false. */
    public void goOffline() {
        List<Object[]> pending;
        synchronized (this) {
            pending = new ArrayList<>(onDisconnect);
            onDisconnect.clear();
        }
        for (Object[] write : pending) {
            write((List<String>) write[0], write[1]);
        }
        write(path(".info/connected"), false);
    }

    /** The server's rules refuse reads at and below this path, as for a permission denied. */
    public synchronized void denyRead(String path) {
        denied.add(path(path));
    }

    static List<String> path(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts;
    }

    synchronized void addOnDisconnect(List<String> path, Object value) {
        onDisconnect.add(new Object[]{path, value});
    }

    void write(List<String> path, Object value) {
        synchronized (this) {
            // .info/connected lives in this same tree here, so a write at or above it replaces it,
            // while Firebase keeps .info apart from the stored data.
            root = set(root, path, 0, normalize(value));
            for (Registration r : registrations) {
                r.update();
            }
        }
    }

    synchronized void register(Query query, final ValueEventListener value, final ChildEventListener child, boolean once) {
        for (List<String> rule : denied) {
            if (query.path.size() >= rule.size() && query.path.subList(0, rule.size()).equals(rule)) {
                final DatabaseError error = new DatabaseError("Permission denied");
                main.post(new Runnable() {
                    public void run() {
                        if (value != null) {
                            value.onCancelled(error);
                        } else {
                            child.onCancelled(error);
                        }
                    }
                });
                return;
            }
        }
        Registration r = new Registration(query, value, child, once);
        if (!once) {
            registrations.add(r);
        }
        r.update();
    }

    /**
     * Drops the listener from every query it was added to, while Firebase removes it only from the
     * query whose removeEventListener is called.
     */
    synchronized void unregister(Object listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration r = registrations.get(i);
            if (r.value == listener || r.child == listener) {
                registrations.remove(i);
            }
        }
    }

    synchronized Object read(List<String> path) {
        return copy(DataSnapshot.at(root, path));
    }

    private static Object set(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new HashMap<String, Object>();
        Object child = set(map.get(path.get(i)), path, i + 1, value);
        if (child == null) {
            map.remove(path.get(i));
        } else {
            map.put(path.get(i), child);
        }
        return map.isEmpty() ? null : map;
    }

    private static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (ServerValue.TIMESTAMP.equals(value)) {
            return System.currentTimeMillis();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(e.getValue());
                if (child != null) {
                    map.put(String.valueOf(e.getKey()), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        // Lists and custom classes end up here, though Firebase's setValue stores them.
        throw new DatabaseException("Cannot store a value of " + value.getClass());
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            map.put(e.getKey(), copy(e.getValue()));
        }
        return map;
    }

    /** A listener on a query, with the last result it was sent, so that each change sends only what differs. */
    private class Registration {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        final boolean once;
        DataSnapshot last;

        Registration(Query query, ValueEventListener value, ChildEventListener child, boolean once) {
            this.query = query;
            this.value = value;
            this.child = child;
            this.once = once;
        }

        void update() {
            final DataSnapshot now = query.snapshot();
            final List<Runnable> events = new ArrayList<>();
            if (value != null) {
                if (last == null || !equal(last.value, now.value)) {
                    events.add(new Runnable() {
                        public void run() {
                            value.onDataChange(now);
                        }
                    });
                }
            } else {
                childEvents(last == null ? new ArrayList<DataSnapshot>() : children(last), children(now), events);
            }
            last = now;
            if (events.isEmpty()) {
                return;
            }
            main.post(new Runnable() {
                public void run() {
                    for (Runnable event : events) {
                        synchronized (FirebaseDatabase.this) {
                            if (!once && !registrations.contains(Registration.this)) {
                                return;
                            }
                        }
                        event.run();
                    }
                }
            });
        }

        /** Walks the new order, so that a list kept from these events equals the query's result after each one. */
        private void childEvents(List<DataSnapshot> before, List<DataSnapshot> after, List<Runnable> events) {
            Map<String, DataSnapshot> old = new HashMap<>();
            Map<String, DataSnapshot> current = new HashMap<>();
            for (DataSnapshot s : after) {
                current.put(s.getKey(), s);
            }
            List<String> keys = new ArrayList<>();
            for (final DataSnapshot s : before) {
                old.put(s.getKey(), s);
                if (current.containsKey(s.getKey())) {
                    keys.add(s.getKey());
                } else {
                    events.add(new Runnable() {
                        public void run() {
                            child.onChildRemoved(s);
                        }
                    });
                }
            }
            for (int i = 0; i < after.size(); i++) {
                final DataSnapshot s = after.get(i);
                final String previous = i == 0 ? null : after.get(i - 1).getKey();
                int at = keys.indexOf(s.getKey());
                if (at < 0) {
                    keys.add(i, s.getKey());
                    events.add(new Runnable() {
                        public void run() {
                            child.onChildAdded(s, previous);
                        }
                    });
                    continue;
                }
                if (!equal(old.get(s.getKey()).value, s.value)) {
                    events.add(new Runnable() {
                        public void run() {
                            child.onChildChanged(s, previous);
                        }
                    });
                }
                if (at != i) {
                    keys.add(i, keys.remove(at));
                    events.add(new Runnable() {
                        public void run() {
                            child.onChildMoved(s, previous);
                        }
                    });
                }
            }
        }
    }

    private static List<DataSnapshot> children(DataSnapshot snapshot) {
        List<DataSnapshot> list = new ArrayList<>();
        for (DataSnapshot s : snapshot.getChildren()) {
            list.add(s);
        }
        return list;
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
