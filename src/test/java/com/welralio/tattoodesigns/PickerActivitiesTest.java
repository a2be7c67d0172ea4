/*
 * Exercises the four asset pickers through one shared routine, pickStored. It cuts the network,
 * seeds the meta_data preference with a single stored URL under the picker's key, builds the
 * picker and taps the last row. Each picker is expected to list its bundled asset entries first
 * and the stored entry last, then finish with RESULT_OK and the tapped path in a picker-specific
 * extra. The last test instead starts the local ImageServer and polls until the sticker list grows
 * from the server's data.
 */
package com.welralio.tattoodesigns;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;

import com.pixel.car.photo.editor.app.R;
import com.welralio.tattoodesigns.ads.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import imageserver.ImageServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J15-J18: the pickers list bundled entries, then stored meta data entries; a tap returns its path. */
@RunWith(RobolectricTestRunner.class)
public class PickerActivitiesTest {
    /**
     * The path written into meta_data and expected back unchanged as the picker's result.
     */
    static final String STORED = "http://127.0.0.1:8765/files/stored.png";

    /** Offline, with one stored entry under metaKey: checks the list's size and first tile, taps the stored one. */
    static Intent pickStored(Class<? extends Activity> picker, int listId, String metaKey, int count, String first) {
        Application app = RuntimeEnvironment.getApplication();
        // Going offline before the build ties the list to the bundled entries plus the seeded
        // preference.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Builds a JSON object with a single key, metaKey, mapped to a one-element array holding
        // STORED.
        AppUtils.putPreference(app, "meta_data", "{\"" + metaKey + "\":[\"" + STORED + "\"]}");
        Activity activity = Robolectric.buildActivity(picker).setup().get();
        RecyclerView list = activity.findViewById(listId);

        assertEquals(count, list.getAdapter().getItemCount());
        // Tiles carry their path as the view tag, and row 0 must be the first bundled asset.
        assertEquals(first, list.findViewHolderForAdapterPosition(0).itemView.getTag());
        // The stored entry is last, at count - 1; with the count of 3 used by every caller that is
        // row 2, after two bundled entries.
        list.findViewHolderForAdapterPosition(count - 1).itemView.performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void borderPickerReturnsBorderPath() {
        Intent result = pickStored(BorderActivity.class, R.id.list_border, "borders", 3, "assets://border/border_1.png");
        assertEquals(STORED, result.getStringExtra("border_path"));
    }

    @Test
    public void backgroundPickerReturnsBackgroundPath() {
        Intent result = pickStored(BackgroundActivity.class, R.id.list_background, "backgrounds", 3, "assets://background/background_1.png");
        assertEquals(STORED, result.getStringExtra("background_path"));
    }

    @Test
    public void stickerPickerReturnsStickerPath() {
        Intent result = pickStored(StickerActivity.class, R.id.list_sticker, "stickers", 3, "assets://stickers/sticker_1.png");
        assertEquals(STORED, result.getStringExtra("sticker_path"));
    }

    @Test
    public void tattoosPickerReturnsTattoosPath() {
        Intent result = pickStored(TattoosActivity.class, R.id.list_tattoos, "tattoos", 3, "assets://tattoos/tattoo_1.png");
        assertEquals(STORED, result.getStringExtra("tattoos_path"));
    }

    @Test
    public void stickersOnlineAddWhatTheServerServes() throws Exception {
        ImageServer server = TestSupport.startServer();
        try {
            StickerActivity activity = Robolectric.buildActivity(StickerActivity.class).setup().get();
            RecyclerView list = activity.findViewById(R.id.list_sticker);
            // Online loading finishes in the background, so the test polls until the list holds 4
            // rows.
            assertTrue(TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 4));
            // The server's response is kept in meta_data, which now names heart.png.
            assertTrue(AppUtils.getPreference(activity, "meta_data", "").contains("/files/stickers/heart.png"));
            // Row 3 may not be laid out yet when the count changes, so this waits for its view
            // holder; the wait's own result is not asserted.
            TestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(3) != null);
            // The last row's tag ends with the star path, so server entries come after the bundled
            // ones.
            assertTrue(((String) list.findViewHolderForAdapterPosition(3).itemView.getTag()).endsWith("/files/stickers/star.png"));
        } finally {
            // Stopping in finally shuts the server down even when an assertion fails.
            server.stop();
        }
    }
}
