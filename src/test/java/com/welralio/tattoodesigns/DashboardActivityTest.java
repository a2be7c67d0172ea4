/*
 * Robolectric tests of DashboardActivity. They cover the idea grid loaded from a local image
 * server, the store and share menu entries with and without a network, cache clearing, and the
 * notification setting that schedules or cancels a daily reminder alarm. Each test opens a fresh
 * activity through open() and triggers menu entries with clickMenuItem. Results are read from
 * started intents, dialogs, preferences, the shadow alarm manager and toasts. The gallery test
 * starts the server before the activity and stops it in finally, even when an assertion fails.
 */
package com.welralio.tattoodesigns;

import android.app.AlarmManager;
import android.graphics.Bitmap;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pixel.car.photo.editor.app.R;
import com.welralio.tattoodesigns.imagedetails.ImageDetailsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import imageserver.ImageServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3 gallery, J6 rate/more/tell, J7 clear cache, J8 notification choice and reminder. */
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    private DashboardActivity open() {
        return Robolectric.buildActivity(DashboardActivity.class).setup().get();
    }

    @Test
    public void galleryShowsFirstPageAndTapOpensDetails() throws Exception {
        ImageServer server = TestSupport.startServer();
        try {
            DashboardActivity activity = open();
            GridView grid = activity.findViewById(R.id.grid_ideas);
            // The grid shows 6 items while the application records a total of 12, so only a first
            // page is in the adapter; both counts depend on what the test server serves.
            assertTrue(TestSupport.waitFor(() -> grid.getAdapter().getCount() == 6));
            assertEquals(12, ((MyApplication) activity.getApplication()).getTotalCount());
            // Waiting until the first cell has a drawable shows that images were actually fetched,
            // not just that adapter rows exist.
            assertTrue(TestSupport.waitFor(() -> grid.getChildCount() > 0 && ((ImageView) grid.getChildAt(0)).getDrawable() != null));

            // Position 2 is the third item, which is why the details arguments carry start "2" and
            // a Category containing idea_03.png.
            grid.performItemClick(grid.getChildAt(2), 2, 2);
            // Fragment transactions commit through the main looper, so it must run before the
            // fragment can be found by its tag.
            ShadowLooper.idleMainLooper();
            ImageDetailsFragment details = (ImageDetailsFragment) activity.getSupportFragmentManager().findFragmentByTag("ImageDetailsFragmant");
            assertEquals("2", details.getArguments().getString("start"));
            assertEquals("12", details.getArguments().getString("total"));
            assertTrue(details.getArguments().getString("Category").contains("idea_03.png"));

            // Opening details again over the details screen replaces it.
            grid.performItemClick(grid.getChildAt(3), 3, 3);
            ShadowLooper.idleMainLooper();
            details = (ImageDetailsFragment) activity.getSupportFragmentManager().findFragmentByTag("ImageDetailsFragmant");
            assertEquals("3", details.getArguments().getString("start"));
            // One back press removes the details fragment and shows the grid again, which proves
            // the second open replaced the first instead of stacking on it.
            activity.onBackPressed();
            ShadowLooper.idleMainLooper();
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("ImageDetailsFragmant"));
            assertTrue(grid.isShown());
        } finally {
            server.stop();
        }
    }

    @Test
    public void storeEntriesOpenTheirIntentsAndNeedConnection() {
        DashboardActivity activity = open();
        // Both rate entries, in the action bar and in settings, must open the same market details
        // link for this package.
        for (int id : new int[]{R.id.action_rate_us, R.id.tvSettingRateus}) {
            shadowOf(activity).clickMenuItem(id);
            assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        }
        // Rating sets the rateus_count preference to -1; the read defaults to 0, so a missing key
        // fails the check.
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("rateus_count", 0));
        shadowOf(activity).clickMenuItem(R.id.more_from_us);
        assertEquals("market://search?q=pub:Welralio", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.tell_a_friend_btn);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // tell_a_friend starts a chooser, and the ACTION_SEND intent is wrapped inside it as
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + activity.getPackageName()));

        // A null active network means no connection, so every entry must then show a dialog and
        // start no activity.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (int id : new int[]{R.id.action_rate_us, R.id.tvSettingRateus, R.id.more_from_us, R.id.tell_a_friend_btn}) {
            // Resetting before each click makes getLatestDialog return this entry's dialog, not
            // one left over from the previous entry.
            ShadowDialog.reset();
            shadowOf(activity).clickMenuItem(id);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void clearCacheEmptiesAppAndLoaderCaches() throws Exception {
        DashboardActivity activity = open();
        File cached = new File(activity.getCacheDir(), "some/file.tmp");
        // A file inside a subdirectory checks that clearing removes nested entries too, since the
        // cache dir must end up with no entries at all.
        assertTrue(cached.getParentFile().mkdirs() && cached.createNewFile());
        ImageLoader.getInstance().getMemoryCache().put("key", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));

        shadowOf(activity).clickMenuItem(R.id.tvClearCache);

        assertEquals(0, activity.getCacheDir().listFiles().length);
        assertTrue(ImageLoader.getInstance().getMemoryCache().keys().isEmpty());
        // Clearing also stores today's date, formatted dd-MM-yyyy, under last_user_update.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date()),
                PreferenceManager.getDefaultSharedPreferences(activity).getString("last_user_update", ""));
        assertEquals(activity.getString(R.string.message_cache_cleared), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the notification setting dialog, checks which choice is marked, picks which, and
     * checks that the dialog closes once the looper runs. The marked choice reflects the previous
     * pick, so calls must keep the order used below.
     */
    private void choose(DashboardActivity activity, int which, int expectChecked) {
        shadowOf(activity).clickMenuItem(R.id.tvSettingNotification);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(expectChecked, dialog.getListView().getCheckedItemPosition());
        dialog.getListView().performItemClick(null, which, which);
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void notificationChoiceArmsAndCancelsReminder() {
        DashboardActivity activity = open();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // Choice 1 turns reminders on: exactly one alarm is scheduled, repeating every
        // AlarmManager.INTERVAL_DAY.
        choose(activity, 1, 1);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // Firing the alarm delivers its broadcast. After the looper runs, the posted
        // notification's content intent must open MyAlertDialogActivity with the Play Store
        // details link as app_url.
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        Notification posted = shadowOf(notifications).getNotification(NotificationReceiver.NOTIFICATION_ID);
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MyAlertDialogActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(), open.getStringExtra("app_url"));

        // Choice 0 stores send_push false and cancels the alarm. Choosing 1 again, now with 0
        // marked, re-arms a single alarm.
        choose(activity, 0, 1);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("send_push", true));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        choose(activity, 1, 0);
        assertEquals(1, alarms.getScheduledAlarms().size());
    }
}
