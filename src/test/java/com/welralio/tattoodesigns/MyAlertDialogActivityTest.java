package com.welralio.tattoodesigns;

import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9: a notification's link opens the app, its listing or the link, and the open is stored. */
@RunWith(RobolectricTestRunner.class)
public class MyAlertDialogActivityTest {
    /**
     * Details link whose id parameter names the package that the tests either install or leave
     * absent.
     */
    private static final String STORE_LINK = "https://play.google.com/store/apps/details?id=com.example.app";

    private MyAlertDialogActivity open(Intent intent) {
        ActivityController<MyAlertDialogActivity> controller = Robolectric.buildActivity(MyAlertDialogActivity.class, intent);
        // Only create runs, so the routing must happen in onCreate; the later lifecycle steps are
        // not exercised.
        return controller.create().get();
    }

    private Intent linkIntent(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), MyAlertDialogActivity.class).putExtra("app_url", url);
    }

    @Test
    public void storeLinkOpensInstalledApp() {
        ComponentName main = new ComponentName("com.example.app", "com.example.app.Main");
        // Registers a launchable main activity for the package in the link, so the activity finds
        // that app installed.
        TestSupport.installLauncherApp(main);

        // notify_open is set only in this test, and the stored count then reads 1.
        MyAlertDialogActivity activity = open(linkIntent(STORE_LINK).putExtra("notify_open", true));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(main, started.getComponent());
        assertTrue(activity.isFinishing());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("notification_open", -1));
    }

    @Test
    public void storeLinkOfMissingAppOpensListing() {
        MyAlertDialogActivity activity = open(linkIntent(STORE_LINK));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.example.app", started.getDataString());
        // Without notify_open, the count is written as 0 rather than left absent.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("notification_open", -1));
    }

    @Test
    public void otherLinkOpensView() {
        MyAlertDialogActivity activity = open(linkIntent("https://example.com/news"));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/news", started.getDataString());
    }

    @Test
    public void noLinkFinishesAtOnce() {
        MyAlertDialogActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), MyAlertDialogActivity.class));

        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // With no link nothing is stored, so the default -1 comes back.
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("notification_open", -1));
    }
}
