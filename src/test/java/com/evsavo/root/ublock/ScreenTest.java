/*
 * Checks the parts of the player screen that run beside any mode: banner, scrolling text, logo and
 * name, presence, and ad downloads. Each test builds a Shop account, sets database values and
 * opens the player through Loading. Remote files come from a local server whose recorded request
 * paths show what was fetched and in what order. Database writes made while the player is open are
 * expected to reach the views at once, because Shop.set idles the main looper after each write.
 */
package com.evsavo.root.ublock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

/** What the player shows beside its mode: banner, scrolling text, logo and name; presence and ad downloads. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * The banner stays empty for the first 9.9 s and gets its first slide, with an animation, just
     * after 10 s. Ten seconds later the second slide is fetched and the slide cursor is 1.
     */
    @Test
    public void bannerRotatesTheSlidesEveryTenSecondsUnlessHidden() throws Exception {
        try (Shop.Server server = new Shop.Server()) {
            Shop shop = new Shop(true);
            shop.set("ucustomer/slide/k1", server.url("s1.png"));
            shop.set("ucustomer/slide/k2", server.url("s2.png"));
            MainActivity main = shop.player().get();
            ImageView banner = main.findViewById(R.id.bannerview);
            Shop.advance(9900);
            assertNull(banner.getDrawable());
            Shop.advance(200);
            assertTrue(Shop.await(() -> banner.getDrawable() != null));
            assertNotNull(banner.getAnimation());
            Shop.advance(10000);
            assertTrue(Shop.await(() -> server.asked.size() == 2));
            assertEquals(Arrays.asList("/s1.png", "/s2.png"), server.asked);
            assertEquals("1", main.getSharedPreferences("Shared", Context.MODE_PRIVATE).getString("slide", null));
            assertNotNull(shop.text("slideUpdate"));

            View strip = main.findViewById(R.id.slidelayout);
            // slidevisible is the string false or true and toggles the strip between GONE and
            // VISIBLE without reopening the player.
            shop.set("slidevisible", "false");
            assertEquals(View.GONE, strip.getVisibility());
            shop.set("slidevisible", "true");
            assertEquals(View.VISIBLE, strip.getVisibility());
        }
    }

    @Test
    public void scrollingTextTakesItsTextAndSpeed() throws Exception {
        Shop shop = new Shop(true);
        // 2000 characters check that long text is kept whole. The view being selected is what lets
        // a TextView marquee scroll.
        char[] sale = new char[2000];
        Arrays.fill(sale, 'S');
        shop.set("scrollText", new String(sale));
        shop.set("scrollspeed", "45");
        MainActivity main = shop.player().get();
        TextView scroll = main.findViewById(R.id.scrollview);
        assertEquals(new String(sale), scroll.getText().toString());
        assertTrue(scroll.isSelected());
        // A device reports the window as shown, which starts the marquee; Robolectric does not.
        scroll.onVisibilityAggregated(true);
        shop.set("scrollspeed", "90");
        // The marquee speed has no public getter, so the test reads TextView's private mMarquee
        // and its mPixelsPerMs. A scrollspeed of 90 is expected as 0.09 px per ms, that is 90 per
        // second.
        Field marquee = TextView.class.getDeclaredField("mMarquee");
        marquee.setAccessible(true);
        Field speed = marquee.getType().getDeclaredField("mPixelsPerMs");
        speed.setAccessible(true);
        assertEquals(0.09f, speed.getFloat(marquee.get(scroll)), 0.0001f);
        assertNotNull(shop.text("scrollUpdate"));
    }

    /**
     * The logo loads from the server and the shop name is kept in the activity's shopname field.
     */
    @Test
    public void logoAndShopNameShowAndTheNameLineSwapsEveryThreeSeconds() throws Exception {
        try (Shop.Server server = new Shop.Server()) {
            Shop shop = new Shop(true);
            shop.set("logo_url", server.url("logo.png"));
            shop.set("shop_name", "Corner Store");
            MainActivity main = shop.player().get();
            ImageView logo = main.findViewById(R.id.logo);
            assertTrue(Shop.await(() -> logo.getDrawable() != null));
            assertEquals("Corner Store", main.shopname);
            TextView name = main.findViewById(R.id.shopname);
            StringBuilder lines = new StringBuilder();
            // Three readings 3 s apart show the name line alternating between two fixed texts.
            // Neither of them is the shop_name value, so the swapping line does not show it.
            for (int i = 0; i < 3; i++) {
                Shop.advance(3000);
                lines.append(name.getText()).append('|');
            }
            assertEquals("U-Cast|Maple Signage|U-Cast|", lines.toString());
        }
    }

    /**
     * Presence is kept in two places: Status, Login_time and Last_Seen under the shop node, and
     * the title under the root-level /online or /offline. The title is moved from one to the
     * other.
     */
    @Test
    public void presenceGoesOnlineAndOfflineWhenTheConnectionDrops() {
        Shop shop = new Shop(true);
        shop.set("title", "Corner");
        // Adds an offline entry first, so the test shows that going online removes it.
        shop.set("/offline/Corner", "Corner");
        shop.player();
        assertEquals("online", shop.text("Status"));
        assertNotNull(shop.read("Login_time").getValue(Long.class));
        assertEquals("Corner", shop.text("/online/Corner"));
        assertNull(shop.text("/offline/Corner"));

        // Taking the database offline must already have written the offline status, Last_Seen and
        // the move back to /offline after one idle.
        FirebaseDatabase.getInstance().goOffline();
        Shop.idle();
        assertEquals("offline", shop.text("Status"));
        assertNotNull(shop.read("Last_Seen").getValue(Long.class));
        assertEquals("Corner", shop.text("/offline/Corner"));
        assertNull(shop.text("/online/Corner"));
    }

    /**
     * Of the four ads only new.mp4 is requested. have.mp4 already exists and keeps its content,
     * empty.mp4 has an empty url, and ../out.mp4 would land outside the ad folder, so none of
     * these three is fetched or written.
     */
    @Test
    public void missingAdsAreDownloadedIntoTheAdFolderWhileOnline() throws Exception {
        try (Shop.Server server = new Shop.Server()) {
            Shop shop = new Shop(true);
            File ads = new File(Environment.getExternalStorageDirectory(), "Download/videoAds");
            ads.mkdirs();
            Files.write(new File(ads, "have.mp4").toPath(), "old".getBytes());
            shop.set("ucustomer/Ads/k1", Shop.map("url", server.url("ads/new.mp4"), "key", "new.mp4", "name", "new.mp4"));
            shop.set("ucustomer/Ads/k2", Shop.map("url", server.url("ads/have.mp4"), "key", "have.mp4", "name", "have.mp4"));
            shop.set("ucustomer/Ads/k3", Shop.map("url", "", "key", "empty.mp4", "name", "empty.mp4"));
            shop.set("ucustomer/Ads/k4", Shop.map("url", server.url("ads/out.mp4"), "key", "../out.mp4", "name", "../out.mp4"));
            shop.player();
            assertTrue(Shop.await(() -> "Downloaded new.mp4".equals(ShadowToast.getTextOfLatestToast())));
            assertEquals(Arrays.asList("/ads/new.mp4"), server.asked);
            assertTrue(new File(ads, "new.mp4").length() > 0);
            assertEquals("old", new String(Files.readAllBytes(new File(ads, "have.mp4").toPath())));
            assertFalse(new File(ads, "empty.mp4").exists());
            assertFalse(new File(ads.getParentFile(), "out.mp4").exists());

            // With no active network, an ad added later is not downloaded. The test waits 200 ms
            // of real time and idles, so a download that had started would show in server.asked.
            ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(network).setActiveNetworkInfo(null);
            shop.set("ucustomer/Ads/k5", Shop.map("url", server.url("ads/later.mp4"), "key", "later.mp4", "name", "later.mp4"));
            Thread.sleep(200);
            Shop.idle();
            assertEquals(Arrays.asList("/ads/new.mp4"), server.asked);
        }
    }
}
