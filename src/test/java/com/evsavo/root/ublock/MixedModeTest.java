/*
 * Runs the player once for each mixed display mode and checks that the visible content cycles
 * through the mode's steps in order. Each run uses one image from a local server, one local clip
 * and one listed ad clip.
 */
package com.evsavo.root.ublock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;

/** The mixed modes alternate their steps: v a local video, i an image, a an ad. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MixedModeTest {
    private final String mode, steps;

    public MixedModeTest(String mode, String steps) {
        this.mode = mode;
        this.steps = steps;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> modes() {
        // Each expected string covers two full rounds, so it also shows the wrap back to the first
        // step. For vai the order is video, image, ad, which is not the letter order of the mode.
        return Arrays.asList(new Object[][]{{"vi", "vivi"}, {"va", "vava"}, {"ai", "aiai"}, {"vai", "viavia"}});
    }

    @Test
    public void alternatesItsSteps() throws Exception {
        try (Shop.Server server = new Shop.Server()) {
            Shop shop = new Shop(true);
            shop.set("type", mode);
            Shop.clip("videos", "a.mp4", 2000);
            Shop.clip("videoAds", "x.mp4", 3000);
            shop.set("ucustomer/adlist/k1", "x.mp4");
            shop.set("ucustomer/image/k1", server.url("one.png"));
            MainActivity main = shop.player().get();
            VideoView video = main.findViewById(R.id.video);
            StringBuilder seen = new StringBuilder();
            // Polls every 500 ms, up to 100 polls or 50 s of simulated time, and stops once as
            // many steps as expected have been seen.
            for (int i = 0; i < 100 && seen.length() < steps.length(); i++) {
                Shop.advance(500);
                // A visible image layout wins over the video path. Before any path is set the poll
                // records nothing, and an ad is told apart from a local video by /videoAds/ in its
                // path.
                String step = main.findViewById(R.id.imagelayout).getVisibility() == View.VISIBLE ? "i"
                        : shadowOf(video).getVideoPath() == null ? "" : shadowOf(video).getVideoPath().contains("/videoAds/") ? "a" : "v";
                // Only a change of step is appended, so a clip that spans several polls counts
                // once: polls v, v, i, i, v give viv.
                if (!step.isEmpty() && (seen.length() == 0 || seen.charAt(seen.length() - 1) != step.charAt(0))) {
                    seen.append(step);
                }
            }
            assertEquals(steps, seen.toString());
        }
    }
}
