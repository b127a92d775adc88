/*
 * Checks the sign-in and approval path that leads to the player. The launcher opens Loading, which
 * sends a signed-out user to Login, an unapproved device to Token, and an approved one to
 * MainActivity after a 10 s splash. Shop creates the account and, when approved, writes
 * allowed/<device>; tests that need a signed-out user sign out after creating it. Each test reads
 * where a screen went with Shop.started, which also drains earlier starts, so a null result means
 * nothing new was opened.
 */
package com.evsavo.root.ublock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Resolves the launcher from the package manager rather than naming Loading directly, so a
     * change of launcher activity fails here first.
     */
    @Test
    public void launcherWithNobodySignedInOpensLogin() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.evsavo.root.ublock");
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        assertEquals(Loading.class, launcher);
        Activity loading = Robolectric.buildActivity(launcher, launch).setup().get();
        Shop.idle();
        String next = Shop.started(loading);
        System.out.println("Started " + launcher.getName() + ", which opened " + next);
        assertEquals(Login.class.getName(), next);
        assertTrue(loading.isFinishing());
    }

    @Test
    public void tokenAndPlayerWithNobodySignedInOpenLogin() {
        // Token and MainActivity each check sign-in themselves, send a signed-out user to Login
        // and finish.
        for (Class<? extends Activity> screen : new Class[]{Token.class, MainActivity.class}) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            assertEquals(Login.class.getName(), Shop.started(activity));
            assertTrue(activity.isFinishing());
        }
    }

    /**
     * Fills both fields, taps login and returns the latest toast, which is how each outcome is
     * reported.
     */
    private static String login(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.userId)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        Shop.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void loginChecksFieldsAndRefusesAWrongPassword() {
        new Shop(false);
        FirebaseAuth.getInstance().signOut();
        Activity login = Robolectric.buildActivity(Login.class).setup().get();
        // A user id made of two spaces is refused as missing, so whitespace alone does not count
        // as an id.
        assertEquals("User id Required", login(login, "  ", "secret"));
        assertEquals("Password Required", login(login, Shop.EMAIL, ""));
        assertEquals("Unnable to Login", login(login, Shop.EMAIL, "wrong"));
        // After a failed login the latest dialog is no longer showing, nobody is signed in and no
        // screen was started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(Shop.started(login));
    }

    /**
     * A successful login writes token/<device> with the ANDROID_ID as id and a positive time, then
     * opens Loading and finishes.
     */
    @Test
    public void loginSignsInRegistersTheDeviceAndOpensLoading() {
        Shop shop = new Shop(false);
        FirebaseAuth.getInstance().signOut();
        Activity login = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals("Login sucess", login(login, Shop.EMAIL, Shop.PASSWORD));
        assertEquals(shop.uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals(Shop.DEVICE, shop.text("token/" + Shop.DEVICE + "/id"));
        assertTrue(shop.read("token/" + Shop.DEVICE + "/time").getValue(Long.class) > 0);
        assertEquals(Loading.class.getName(), Shop.started(login));
        assertTrue(login.isFinishing());
    }

    /**
     * Without allowed/<device>, Loading opens Token, which shows the device id as the reference
     * and waits. Writing yes for this device then opens Loading.
     */
    @Test
    public void unapprovedDeviceWaitsOnTokenUntilAllowed() {
        Shop shop = new Shop(false);
        Activity loading = Robolectric.buildActivity(Loading.class).setup().get();
        Shop.idle();
        assertEquals(Token.class.getName(), Shop.started(loading));

        ActivityController<Token> controller = Robolectric.buildActivity(Token.class).setup();
        Activity token = controller.get();
        Shop.idle();
        assertEquals("Reference ID: " + Shop.DEVICE, ((TextView) token.findViewById(R.id.ref_id)).getText().toString());
        assertNull(Shop.started(token));
        shop.set("allowed/" + Shop.DEVICE, "yes");
        assertEquals(Loading.class.getName(), Shop.started(token));
        // After Token is destroyed, a later write under allowed starts nothing.
        controller.pause().stop().destroy();
        shop.set("allowed/device-2", "yes");
        assertNull(Shop.started(token));
    }

    /**
     * A refused read of storage still lets Loading open MainActivity after the splash. A refused
     * read of allowed sends it to Token at once.
     */
    @Test
    public void refusedReadsLeaveTheSplash() {
        Shop shop = new Shop(true);
        FirebaseDatabase.getInstance().denyRead("shops/" + shop.uid + "/storage");
        Activity loading = Robolectric.buildActivity(Loading.class).setup().get();
        Shop.idle();
        Shop.advance(10000);
        assertEquals(MainActivity.class.getName(), Shop.started(loading));
        FirebaseDatabase.getInstance().denyRead("shops/" + shop.uid + "/allowed");
        loading = Robolectric.buildActivity(Loading.class).setup().get();
        Shop.idle();
        assertEquals(Token.class.getName(), Shop.started(loading));
    }

    /**
     * Sets the storage choice, checks that Loading opens nothing before the 10 s wait ends, and
     * returns the folder it saved under storage/location.
     */
    private static String folderAfterWait(Shop shop, String storage) {
        shop.set("storage", storage);
        Activity loading = Robolectric.buildActivity(Loading.class).setup().get();
        Shop.idle();
        assertNull(Shop.started(loading));
        Shop.advance(10000);
        assertEquals(MainActivity.class.getName(), Shop.started(loading));
        return loading.getSharedPreferences("storage", Context.MODE_PRIVATE).getString("location", null);
    }

    @Test
    public void approvedDeviceShowsSplashThenSavesFolderAndOpensPlayer() throws Exception {
        Shop shop = new Shop(true);
        Activity loading = Robolectric.buildActivity(Loading.class).setup().get();
        ImageView splash = loading.findViewById(R.id.ublock);
        assertTrue(Shop.await(() -> splash.getDrawable() != null));

        String external = Environment.getExternalStorageDirectory().getAbsolutePath();
        // usb and cloud both map to the USB disk folder, sdcard maps to external_sd, and internal
        // or a missing value map to the device's own Download/videos. Each path is relative to the
        // external storage directory and ends in a slash.
        assertEquals(external + "/../usb_storage/USB_DISK0/udisk0/Download/videos/", folderAfterWait(shop, "usb"));
        assertEquals(external + "/../usb_storage/USB_DISK0/udisk0/Download/videos/", folderAfterWait(shop, "cloud"));
        assertEquals(external + "/../external_sd/Download/videos/", folderAfterWait(shop, "sdcard"));
        assertEquals(external + "/Download/videos/", folderAfterWait(shop, "internal"));
        assertEquals(external + "/Download/videos/", folderAfterWait(shop, null));
    }

    /**
     * Sign-in is checked again when the splash wait ends, so signing out during the wait leads to
     * Login instead of the player.
     */
    @Test
    public void signingOutDuringTheSplashWaitOpensLogin() {
        new Shop(true);
        Activity loading = Robolectric.buildActivity(Loading.class).setup().get();
        Shop.idle();
        FirebaseAuth.getInstance().signOut();
        Shop.advance(10000);
        assertEquals(Login.class.getName(), Shop.started(loading));
    }
}
