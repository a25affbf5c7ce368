/*
 * Launches MainActivity under Robolectric and checks what each start sets up. That covers restored
 * inputs, visible views, window alpha, the one-time notice and the notification's tap target. It
 * also covers the first-run welcome, the tile setting, and how often the word file is downloaded.
 * The last test serves the list from a TestApp.WordServer and counts its requests over eleven
 * launches.
 */
package com.jalmevik.wordshelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void mainScreenOpensWithItsViewsAndNotice() throws Exception {
        Context context = TestApp.context();
        // The inputs and an 80 transparency are saved first so the launch has something to
        // restore.
        TestApp.prefs().edit().putString(context.getString(R.string.prefset1text), "ATOMH")
                .putString(context.getString(R.string.prefset2text), "P??N")
                .putFloat(context.getString(R.string.prefs_transparency), 80).apply();
        MainActivity activity = TestApp.launch().get();

        assertEquals(4, ((Toolbar) activity.findViewById(R.id.top_toolbar)).getMenu().size());
        assertEquals("ATOMH", ((EditText) activity.findViewById(R.id.editText)).getText().toString());
        assertEquals("P??N", ((EditText) activity.findViewById(R.id.editText2)).getText().toString());
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinner1)).getSelectedItemPosition());
        assertEquals("Word length: any", ((TextView) activity.findViewById(R.id.textViewWordLength)).getText().toString());
        for (int id : new int[]{R.id.keyboard, R.id.buttonGo, R.id.buttonClear, R.id.buttonClear2, R.id.buttonClearAll,
                R.id.seekBarWordLength, R.id.listViewResults, R.id.adView1}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertTrue("the banner's answer reached MainActivity's AdListener",
                TestApp.prefs().contains(context.getString(R.string.prefs_ad_height)));
        int background = ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor();
        // The saved 80 reaches the window as alpha 204, which is 80 percent of 255.
        assertEquals(204, Color.alpha(background));

        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        Dialog before = ShadowDialog.getLatestDialog();
        TestApp.launch();
        // Once got it was pressed, a later launch shows no new dialog, so the latest dialog is
        // still the same object.
        assertSame("got it ends the notice", before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void notificationTapOpensTheApp() throws Exception {
        MainActivity activity = TestApp.launchAgain().get();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(1337);
        // Sending the notification's PendingIntent must open MainActivity.
        notification.contentIntent.send();
        Intent opened = shadowOf(TestApp.context()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void firstRunFetchesWelcomesAndTurnsTheTileOnAndEveryFifthRunFetches() throws Exception {
        // Inline AsyncTasks let the first launch's download land before the file is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowSettings.setCanDrawOverlays(true);
        Context context = TestApp.context();
        try (TestApp.WordServer server = new TestApp.WordServer("phantom\n", true)) {
            MainActivity first = TestApp.launch().get();
            assertEquals("phantom\n", new String(Files.readAllBytes(TestApp.wordFile().toPath())));
            // Only the first run opens WelcomeActivity and turns the tile setting on; later runs
            // start no activity.
            assertEquals(WelcomeActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
            assertTrue(TestApp.prefs().getBoolean(context.getString(R.string.prefs_use_floating_tile), false));

            for (int run = 2; run <= 11; run++) {
                MainActivity later = TestApp.launch().get();
                assertNull(shadowOf(later).getNextStartedActivity());
                // The first run fetches, and then every fifth run fetches again. In integer
                // division, 1 + (run - 1) / 5 gives 1 for runs 2 to 5, 2 for runs 6 to 10 and 3 at
                // run 11.
                assertEquals("run " + run, 1 + (run - 1) / 5, server.requests.get());
            }
        }
    }
}
