package com.evsavo.root.ublock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


/** A shop account with this device's ANDROID_ID set, and the test's view of its database node. */
final class Shop {
    static final String DEVICE = "device-1", EMAIL = "shop@example.com", PASSWORD = "secret";
    final String uid;
    final DatabaseReference node;

    Shop(boolean approved) {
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

    String text(String path) {
        return read(path).getValue(String.class);
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    static void advance(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Idles the main Looper until the condition holds, while background work (Glide, downloads) runs; 5 s at most. */
    static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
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
