/*
 * Drives MainActivity through Robolectric with a fake shop account, local clips and a local image
 * server, and checks each display mode: videos, images, ads, the va mix and schedules. The helpers
 * read what the VideoView plays and which cursor the player saved in the Shared preferences, so
 * each check covers both the screen and the resume state. Time moves only through Shop.advance, so
 * every duration here is simulated milliseconds, and checks are placed just before and just after
 * a switch is due. The last tests cover a type change that ends the process, and pause and resume
 * of a video.
 */
package com.evsavo.root.ublock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.security.Permission;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Returns just the file name of the VideoView's current path, or null before any video is set,
     * so tests need not know the storage folder.
     */
    private static String playing(MainActivity main) {
        String path = shadowOf((VideoView) main.findViewById(R.id.video)).getVideoPath();
        return path == null ? null : new File(path).getName();
    }

    /**
     * Returns the player's saved position for one mode key, such as video, image or videoads, as a
     * string, or null if none is saved.
     */
    private static String saved(MainActivity main, String cursor) {
        return main.getSharedPreferences("Shared", Context.MODE_PRIVATE).getString(cursor, null);
    }

    /**
     * The order of a.mp4 and b.3gp is not fixed, so the test takes whichever plays first and
     * derives its length and successor from it. After one switch the saved cursor is 1.
     */
    @Test
    public void videoModePlaysEachClipForItsLengthAndResumesFromTheCursor() throws Exception {
        Shop shop = new Shop(true);
        Shop.clip("videos", "a.mp4", 4000);
        Shop.clip("videos", "b.3gp", 6000);
        Shop.clip("videos", "c#.mp4", 5000);
        Shop.clip("videos", "d.txt", 5000);
        MainActivity main = shop.player().get();
        Shop.advance(1000);
        String first = playing(main);
        int length = first.equals("a.mp4") ? 4000 : 6000;
        // Stops 100 ms before the first clip ends, for example at 3900 ms for a.mp4; the next 200
        // ms crosses its end.
        Shop.advance(length - 100);
        assertEquals(first, playing(main));
        Shop.advance(200);
        String second = playing(main);
        assertEquals(first.equals("a.mp4") ? "b.3gp" : "a.mp4", second);
        assertEquals("1", saved(main, "video"));

        // A second player built directly, without Loading, must resume at cursor 1 and so play the
        // second clip.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Shop.advance(1100);
        assertEquals(second, playing(again));
    }

    /**
     * The first image is shown within 11.1 s and the cursor moves from 0 to 1 between 20.9 s and
     * 21.1 s, so each image stays about 10 s. Another 10 s wraps the two-image list back to 0.
     * Requests arrive in key order, k1 then k2.
     */
    @Test
    public void imageModeShowsEachImageForTenSecondsAndWraps() throws Exception {
        try (Shop.Server server = new Shop.Server()) {
            Shop shop = new Shop(true);
            shop.set("type", "i");
            shop.set("ucustomer/image/k1", server.url("one.png"));
            shop.set("ucustomer/image/k2", server.url("two.png"));
            MainActivity main = shop.player().get();
            ImageView image = main.findViewById(R.id.imageview);
            Shop.advance(11100);
            assertTrue(Shop.await(() -> image.getDrawable() != null));
            assertEquals(View.VISIBLE, main.findViewById(R.id.imagelayout).getVisibility());
            assertEquals("0", saved(main, "image"));
            Shop.advance(9800);
            assertEquals("0", saved(main, "image"));
            Shop.advance(200);
            assertTrue(Shop.await(() -> server.asked.size() == 2));
            assertEquals(Arrays.asList("/one.png", "/two.png"), server.asked);
            assertEquals("1", saved(main, "image"));
            Shop.advance(10000);
            assertEquals("0", saved(main, "image"));
            assertNotNull(shop.text("imageUpdate"));
        }
    }

    /**
     * Only x.mp4 is both listed and present in videoAds. gone.mp4 is missing and ../videos/out.mp4
     * points outside the folder, so neither plays. After a manual stop the view stays stopped for
     * 4.8 s; within 200 ms more the single ad starts again and the cursor is 0.
     */
    @Test
    public void adModePlaysOnlyListedAdsThatAreInTheAdFolder() throws Exception {
        Shop shop = new Shop(true);
        shop.set("type", "a");
        Shop.clip("videoAds", "x.mp4", 3000);
        Shop.clip("videos", "out.mp4", 3000);
        shop.set("ucustomer/adlist/k1", "x.mp4");
        shop.set("ucustomer/adlist/k2", "gone.mp4");
        shop.set("ucustomer/adlist/k3", "../videos/out.mp4");
        MainActivity main = shop.player().get();
        VideoView video = main.findViewById(R.id.video);
        Shop.advance(2100);
        assertEquals("x.mp4", playing(main));
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        video.stopPlayback();
        Shop.advance(4800);
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
        Shop.advance(200);
        assertEquals("x.mp4", playing(main));
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals("0", saved(main, "videoads"));
        assertNotNull(shop.text("adUpdate"));
    }

    /**
     * In va mode a local clip plays, then the ad. An error on the ad must lead on to the other
     * local clip rather than skip past it.
     */
    @Test
    public void aFailingAdDoesNotSkipALocalVideo() throws Exception {
        Shop shop = new Shop(true);
        shop.set("type", "va");
        Shop.clip("videos", "a.mp4", 2000);
        Shop.clip("videos", "b.mp4", 2000);
        Shop.clip("videoAds", "x.mp4", 3000);
        shop.set("ucustomer/adlist/k1", "x.mp4");
        MainActivity main = shop.player().get();
        Shop.advance(2100);
        String first = playing(main);
        Shop.advance(2000);
        assertEquals("x.mp4", playing(main));
        VideoView video = main.findViewById(R.id.video);
        // Calls the registered error listener directly, with a null MediaPlayer and what code 1.
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        Shop.advance(3000);
        assertEquals(first.equals("a.mp4") ? "b.mp4" : "a.mp4", playing(main));
    }

    /**
     * Entries are stored under keys a and b but carry ids 2 and 1, so the image entry (id 1, 1
     * min) runs first and the video entry (id 2, 2 min) runs second.
     */
    @Test
    public void scheduleRunsItsEntriesInIdOrderEachForItsMinutes() throws Exception {
        try (Shop.Server server = new Shop.Server()) {
            Shop shop = new Shop(true);
            Shop.clip("videos", "a.mp4", 4000);
            shop.set("ucustomer/image/k1", server.url("one.png"));
            shop.set("type", "schedule");
            shop.set("schedule/a", Shop.map("id", "2", "type", "v", "duration", "2"));
            shop.set("schedule/b", Shop.map("id", "1", "type", "i", "duration", "1"));
            MainActivity main = shop.player().get();
            View images = main.findViewById(R.id.imagelayout);
            // At 30 s the image entry is on screen and no video path has been set yet.
            Shop.advance(30000);
            assertEquals(View.VISIBLE, images.getVisibility());
            assertEquals(null, playing(main));
            // At 75 s, past the 1 min image entry, the images are gone and a.mp4 plays. At 200 s,
            // past 60 + 120 = 180 s, the schedule has wrapped back to images.
            Shop.advance(45000);
            assertEquals(View.GONE, images.getVisibility());
            assertEquals("a.mp4", playing(main));
            Shop.advance(125000);
            assertEquals(View.VISIBLE, images.getVisibility());
        }
    }

    /**
     * Two image entries in a row carry on one image loop: the cursor is 1 at 65 s and wraps to 0
     * at 75 s, as in a single 10 s-per-image run.
     */
    @Test
    public void twoScheduleEntriesOfOneModeRunOneLoop() throws Exception {
        try (Shop.Server server = new Shop.Server()) {
            Shop shop = new Shop(true);
            shop.set("ucustomer/image/k1", server.url("one.png"));
            shop.set("ucustomer/image/k2", server.url("two.png"));
            shop.set("type", "schedule");
            shop.set("schedule/a", Shop.map("id", "1", "type", "i", "duration", "1"));
            shop.set("schedule/b", Shop.map("id", "2", "type", "i", "duration", "1"));
            MainActivity main = shop.player().get();
            Shop.advance(65000);
            assertEquals("1", saved(main, "image"));
            Shop.advance(10000);
            assertEquals("0", saved(main, "image"));
        }
    }

    /**
     * A schedule type left in the preferences by an earlier start gives way to the database type
     * v, even though a schedule entry exists, so a.mp4 plays.
     */
    @Test
    public void aSavedScheduleHandsOverToTheDatabaseType() throws Exception {
        Shop shop = new Shop(true);
        Shop.clip("videos", "a.mp4", 4000);
        shop.set("type", "v");
        shop.set("schedule/a", Shop.map("id", "1", "type", "i", "duration", "1"));
        Shop.savedType("schedule");
        MainActivity main = shop.player().get();
        Shop.advance(2100);
        assertEquals("a.mp4", playing(main));
    }

    @Test
    public void aLaterTypeChangeIsSavedAndRestartsThePlayer() {
        Shop shop = new Shop(true);
        shop.set("type", "v");
        MainActivity main = shop.player().get();
        // Drains the activities started so far, so the check after the change sees only the
        // restart.
        Shop.started(main);
        SecurityManager system = System.getSecurityManager();
        // Turns System.exit into a SecurityException that carries the status, so the test sees
        // exit 0 while the JVM keeps running. Every other permission is allowed so the rest of the
        // run is unaffected.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            shop.node.child("type").setValue("i");
            Shop.idle();
            fail("the process was not ended");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restoring the previous manager in finally means later tests no longer get exit
            // turned into an exception.
            System.setSecurityManager(system);
        }
        // Besides ending the process, the change saves the new type, writes type_Update, starts
        // MainActivity again and finishes the current one.
        assertEquals("i", saved(main, "type"));
        assertNotNull(shop.text("type_Update"));
        assertEquals(MainActivity.class.getName(), Shop.started(main));
        assertTrue(main.isFinishing());
    }

    /**
     * Pausing leaves the view in PAUSE. Resuming seeks back to 12345 ms even though the test reset
     * the position to 0 in between, so the position is restored by the activity and not kept by
     * the view.
     */
    @Test
    public void pauseAndResumeKeepTheVideoPosition() throws Exception {
        Shop shop = new Shop(true);
        Shop.clip("videos", "a.mp4", 60000);
        ActivityController<MainActivity> player = shop.player();
        Shop.advance(1000);
        VideoView video = player.get().findViewById(R.id.video);
        video.seekTo(12345);
        player.pause();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        video.seekTo(0);
        player.resume();
        assertEquals(12345, video.getCurrentPosition());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }
}
