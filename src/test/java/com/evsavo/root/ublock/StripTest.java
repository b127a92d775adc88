/*
 * Drives MainActivity under Robolectric for the m3, m6 and single layouts. Each test fills a Shop
 * with a type and its slides or products under ucustomer, starts the player and advances 1100
 * before the first check. It then advances 10000 for each step it expects, and reads what the
 * first visible row of each RecyclerView shows. Tests that load images open a Shop.Server inside
 * try-with-resources, so it closes even when an assertion fails.
 */
package com.evsavo.root.ublock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** The product strips m3, m6 and single: their items, and one step every 10 s with a wrap. */
@RunWith(RobolectricTestRunner.class)
public class StripTest {

    /**
     * Three multitop entries, with k3 hidden, plus one multibottom entry. The tests expect k3 to
     * be dropped, leaving A and B on top and C below, and single to chain them as A, B, C. B's mrp
     * of 0 is the case where the price line is expected hidden.
     */
    private static Shop shopWithProducts(String type) {
        Shop shop = new Shop(true);
        shop.set("type", type);
        shop.set("ucustomer/multitop/k1", Shop.map("name", "A", "mrp", "100", "price", "80", "visible", "show"));
        shop.set("ucustomer/multitop/k2", Shop.map("name", "B", "mrp", "0", "price", "50", "visible", "show"));
        shop.set("ucustomer/multitop/k3", Shop.map("name", "H", "mrp", "10", "price", "5", "visible", "hide"));
        shop.set("ucustomer/multibottom/k1", Shop.map("name", "C", "mrp", "20", "price", "15", "visible", "show"));
        return shop;
    }

    private static View shown(RecyclerView strip) {
        // Reads the row at the first visible position, the one the strip has stepped to.
        // findViewHolderForAdapterPosition gives null when that row is not laid out.
        int first = ((LinearLayoutManager) strip.getLayoutManager()).findFirstVisibleItemPosition();
        return strip.findViewHolderForAdapterPosition(first).itemView;
    }

    private static String text(RecyclerView strip, int id) {
        TextView view = shown(strip).findViewById(id);
        // Any view that is not VISIBLE reads as the word hidden, so a single assertEquals checks
        // both the text and whether the line is shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "hidden";
    }

    @Test
    public void m3ShowsTheSlidesOneStepEveryTenSeconds() throws Exception {
        try (Shop.Server server = new Shop.Server()) {
            Shop shop = new Shop(true);
            shop.set("type", "m3");
            shop.set("ucustomer/slide/k1", server.url("s1.png"));
            shop.set("ucustomer/slide/k2", server.url("s2.png"));
            MainActivity main = shop.player().get();
            RecyclerView strip = main.findViewById(R.id.recyclerViewmulti3);
            Shop.advance(1100);
            assertEquals(View.VISIBLE, main.findViewById(R.id.multi3).getVisibility());
            assertEquals(View.GONE, main.findViewById(R.id.main_layout).getVisibility());
            assertEquals(2, strip.getAdapter().getItemCount());
            // The slide image comes from the local server, so its drawable is waited for with
            // Shop.await rather than checked at once.
            assertTrue(Shop.await(() -> ((ImageView) shown(strip).findViewById(R.id.image)).getDrawable() != null));
            LinearLayoutManager layout = (LinearLayoutManager) strip.getLayoutManager();
            assertEquals(0, layout.findFirstVisibleItemPosition());
            // With two slides, the position goes 0, then 1 after one step, then back to 0 after
            // the next, which is the wrap.
            Shop.advance(10000);
            assertEquals(1, layout.findFirstVisibleItemPosition());
            Shop.advance(10000);
            assertEquals(0, layout.findFirstVisibleItemPosition());
        }
    }

    @Test
    public void m6ShowsVisibleTopAndBottomProductsEachStripWrappingOnItsOwn() {
        Shop shop = shopWithProducts("m6");
        MainActivity main = shop.player().get();
        RecyclerView top = main.findViewById(R.id.recyclerViewmulti6top);
        RecyclerView bottom = main.findViewById(R.id.recyclerViewmulti6bottom);
        Shop.advance(1100);
        assertEquals(2, top.getAdapter().getItemCount());
        assertEquals("A", text(top, R.id.name));
        // A's mrp of 100 goes to the price view and its price of 80 to the offer view.
        assertEquals("MRP Price Rs.100", text(top, R.id.price));
        assertEquals("₹ 80", text(top, R.id.offer));
        assertEquals("C", text(bottom, R.id.name));
        Shop.advance(10000);
        assertEquals("B", text(top, R.id.name));
        assertEquals("hidden", text(top, R.id.price));
        assertEquals("₹ 50", text(top, R.id.offer));
        assertEquals("C", text(bottom, R.id.name));
        Shop.advance(10000);
        assertEquals("A", text(top, R.id.name));
        // Hiding k1 during the run is expected to take effect without another advance: the count
        // drops from 2 to 1, and the strip, which was on A, now shows B.
        shop.set("ucustomer/multitop/k1/visible", "hide");
        assertEquals(1, top.getAdapter().getItemCount());
        assertEquals("B", text(top, R.id.name));
    }

    @Test
    public void singleShowsTopThenBottomProductsWithTheLogo() throws Exception {
        try (Shop.Server server = new Shop.Server()) {
            Shop shop = shopWithProducts("single");
            shop.set("logo_url", server.url("logo.png"));
            MainActivity main = shop.player().get();
            RecyclerView strip = main.findViewById(R.id.recyclerViewSingle);
            Shop.advance(1100);
            assertEquals(3, strip.getAdapter().getItemCount());
            StringBuilder names = new StringBuilder(text(strip, R.id.name));
            for (int i = 0; i < 3; i++) {
                Shop.advance(10000);
                names.append(text(strip, R.id.name));
            }
            // The first name plus three steps over three items gives A, B, C and then the wrap to
            // A. This checks the top-then-bottom order and the wrap together.
            assertEquals("ABCA", names.toString());
            assertTrue(Shop.await(() -> ((ImageView) shown(strip).findViewById(R.id.logo)).getDrawable() != null));
        }
    }
}
