/*
 * Opens SettingsActivity from MainActivity's menu and changes each setting on its preference
 * screen, checking that the running MainActivity reacts. The checks cover window alpha,
 * notification 1337, the overlay permission request, and launching to the tile on restart. A
 * second test checks that the welcome screen's button finishes it.
 */
package com.jalmevik.wordshelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.widget.SeekBar;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void eachSettingReachesTheRunningApp() {
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<MainActivity> main = TestApp.launchAgain();
        MainActivity activity = main.get();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        // The fragment transaction commits asynchronously, so the looper is idled before the
        // fragment is looked up.
        TestApp.idle();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);

        // The preference rows live in the fragment's list, so the seek bar is found there by its
        // type.
        SeekBar transparency = (SeekBar) TestApp.findView(screen.getListView(), view -> view instanceof SeekBar);
        assertEquals(50, transparency.getProgress());
        transparency.setProgress(80);
        // Calling onStopTrackingTouch acts like lifting a finger, which is when the preference
        // saves the new value.
        shadowOf(transparency).getOnSeekBarChangeListener().onStopTrackingTouch(transparency);
        TestApp.idle();
        assertEquals(80f, TestApp.prefs().getFloat(activity.getString(R.string.prefs_transparency), 0), 0);
        // 80 saved as a float shows on the window as alpha 204, which is 80 percent of 255.
        assertEquals(204, Color.alpha(((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor()));

        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        TwoStatePreference notification = screen.findPreference(activity.getString(R.string.prefs_display_notification));
        notification.performClick();
        TestApp.idle();
        assertNull(shadowOf(notifications).getNotification(1337));
        // The first click turns the notification off and cancels it; the second turns it back on
        // and posts it again.
        notification.performClick();
        TestApp.idle();
        assertNotNull(shadowOf(notifications).getNotification(1337));

        TwoStatePreference tile = screen.findPreference(activity.getString(R.string.prefs_use_floating_tile));
        assertFalse("off without the overlay permission", tile.isChecked());
        tile.performClick();
        TestApp.idle();
        // Clicking the tile switch without overlay permission makes MainActivity open the overlay
        // permission settings.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        ShadowSettings.setCanDrawOverlays(true);
        TwoStatePreference launchToTile = screen.findPreference(activity.getString(R.string.prefs_launch_to_icon));
        launchToTile.performClick();
        // The stop-restart cycle makes MainActivity read launch-to-icon, now on, so it starts the
        // tile and moves the task back.
        main.pause().stop().restart().start().resume();
        assertNotNull(shadowOf(activity).getNextStartedService());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void welcomeScreenClosesWithItsButton() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.buttonWelcomeClose).performClick();
        assertTrue(welcome.isFinishing());
    }
}
