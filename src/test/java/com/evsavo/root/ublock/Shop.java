package com.evsavo.root.ublock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** A shop account with this device's ANDROID_ID set, and the test's view of its database node. */
final class Shop {
    static final String DEVICE = "device-1", EMAIL = "shop@example.com", PASSWORD = "secret";
    final String uid;
    final DatabaseReference node;

    Shop(boolean approved) {
        // Frames come only as the test advances the clock, so that time runs as the test says.
        ShadowChoreographer.setPaused(true);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(EMAIL, PASSWORD);
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        node = FirebaseDatabase.getInstance().getReference("shops/" + uid);
        if (approved) {
            set("allowed/" + DEVICE, "yes");
        }
    }

    void set(String path, Object value) {
        node.child(path).setValue(value);
        idle();
    }

    DataSnapshot read(String path) {
        final DataSnapshot[] read = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference().child(path.startsWith("/") ? path : "shops/" + uid + "/" + path)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    public void onDataChange(DataSnapshot snapshot) {
                        read[0] = snapshot;
                    }

                    public void onCancelled(DatabaseError error) {
                    }
                });
        idle();
        return read[0];
    }

    /** A database map from key, value, key, value... */
    static Map<String, Object> map(String... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Saves the type that a player of an earlier start left in the "Shared" preferences. */
    static void savedType(String type) {
        RuntimeEnvironment.getApplication().getSharedPreferences("Shared", 0).edit().putString("type", type).commit();
    }

    String text(String path) {
        return read(path).getValue(String.class);
    }

    /** Runs what is due, and the next frame. */
    static void idle() {
        advance(16);
    }

    /** Lets ms pass a frame (16 ms) at a time, so that views are laid out and drawn as time goes. */
    static void advance(long ms) {
        for (long step; ms > 0; ms -= step) {
            step = Math.min(16, ms);
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
        }
    }

    /** MainActivity as the app starts it: Loading, signed in and approved, saves the folder and opens it after 10 s. */
    ActivityController<MainActivity> player() {
        Activity loading = Robolectric.buildActivity(Loading.class).setup().get();
        idle();
        advance(10000);
        Intent start = shadowOf(loading).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, start).setup();
        idle();
        return main;
    }

    /** A file of the given length in ms, in Download/&lt;folder&gt;/ of the external storage. */
    static File clip(String folder, String name, int ms) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "Download/" + folder + "/" + name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse(file.getAbsolutePath())), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        return file;
    }

    /** Serves the splash PNG for every path on 127.0.0.1, and records the paths asked for. */
    static final class Server implements AutoCloseable {
        final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
        private final HttpServer http;

        Server() throws IOException {
            final byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/starup.png"));
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", exchange -> {
                asked.add(exchange.getRequestURI().getPath());
                exchange.sendResponseHeaders(200, png.length);
                exchange.getResponseBody().write(png);
                exchange.close();
            });
            http.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + path;
        }

        @Override
        public void close() {
            http.stop(0);
        }
    }

    /** Waits for background work (Glide, downloads) until the condition holds, a frame at a time; 5 s at most. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            advance(16);
        }
        return condition.getAsBoolean();
    }

    /** The class name of the activity started last since the previous call, or null. */
    static String started(Activity activity) {
        String last = null;
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            last = next.getComponent().getClassName();
        }
        return last;
    }
}
