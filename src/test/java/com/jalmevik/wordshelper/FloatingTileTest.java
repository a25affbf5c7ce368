/*
 * Drives MainActivity and FloatingViewService under Robolectric to check the hand-off to the
 * floating tile. The tests cover tapping a found word, minimize and back, the overlay permission
 * prompt, dragging, tapping and closing the tile, launching straight to it, and the close menu
 * item. setUp grants overlay permission and swaps the AsyncTask executor before each test.
 * startTile builds a service from the intent the activity sent and starts it, tileView takes the
 * tile from the shadow window manager, and touch sends one MotionEvent. Preferences, the word file
 * and launches come from TestApp.
 */
package com.jalmevik.wordshelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatingTileTest {

    @Before
    public void setUp() {
        ShadowSettings.setCanDrawOverlays(true);
        // Background work runs on the calling thread, so a task's doInBackground is done by the
        // time the call that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static FloatingViewService startTile(Intent started) {
        // startCommand(0, 1) delivers the activity's intent as start id 1 after onCreate, as the
        // system would.
        return Robolectric.buildService(FloatingViewService.class, started).create().startCommand(0, 1).get();
    }

    /** The tile's view, as the service put it in the window manager. */
    private static View tileView(FloatingViewService service) {
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(WindowManager.class));
        // The newest view is taken, so a tile started again later in a test is found rather than
        // an earlier one.
        View tile = windowManager.getViews().get(windowManager.getViews().size() - 1);
        assertNotNull(tile.findViewById(R.id.textViewDisplayWord));
        return tile;
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void tappedWordGoesToTheTile() throws Exception {
        // With a file that holds only phantom, the search can find at most that one word.
        TestApp.saveWordFile("phantom\n");
        MainActivity activity = TestApp.launchAgain().get();
        ((EditText) activity.findViewById(R.id.editText)).setText("ATOMH");
        ((EditText) activity.findViewById(R.id.editText2)).setText("P??N");
        // With rack ATOMH and board P??N, phantom fits at start 0 and uses all five rack letters.
        activity.findViewById(R.id.buttonGo).performClick();
        TestApp.idle();
        ListView list = activity.findViewById(R.id.listViewResults);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));

        // Tapping a result sends the task to the back and starts the tile service, which then
        // shows the tapped word.
        Intent started = shadowOf(activity).getNextStartedService();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        FloatingViewService service = startTile(started);
        assertEquals("PHANTOM", ((TextView) tileView(service).findViewById(R.id.textViewDisplayWord)).getText().toString());
    }

    @Test
    public void minimizeAndBackGoToTheTileUnlessItIsOff() {
        MainActivity activity = TestApp.launchAgain().get();
        shadowOf(activity).clickMenuItem(R.id.action_minimize);
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(FloatingViewService.class.getName(), started.getComponent().getClassName());
        // Minimizing with no word chosen starts the tile without a WORD extra.
        assertFalse(started.hasExtra("WORD"));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertNotNull(tileView(startTile(started)));

        activity.onBackPressed();
        // Back also starts the tile service while the tile setting is on.
        assertNotNull(shadowOf(activity).getNextStartedService());

        TestApp.prefs().edit().putBoolean(activity.getString(R.string.prefs_use_floating_tile), false).apply();
        MainActivity tileOff = TestApp.launchAgain().get();
        shadowOf(tileOff).clickMenuItem(R.id.action_minimize);
        assertTrue(shadowOf(tileOff).isTaskMovedToBack());
        // With the tile setting off, minimize still moves the task back but starts no service.
        assertNull(shadowOf(tileOff).getNextStartedService());
    }

    @Test
    public void minimizeWithoutPermissionAsksForItThenGoesAhead() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = TestApp.launchAgain().get();
        TestApp.prefs().edit().putBoolean(activity.getString(R.string.prefs_use_floating_tile), true).apply();
        shadowOf(activity).clickMenuItem(R.id.action_minimize);
        // Without overlay permission, minimize shows a toast and opens the overlay settings with
        // request code 2084 instead of starting the tile.
        assertEquals(activity.getString(R.string.permission_toast), ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertEquals(2084, asked.requestCode);
        assertNull(shadowOf(activity).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        // Coming back with permission granted turns the tile setting on and starts the tile.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertTrue(TestApp.prefs().getBoolean(activity.getString(R.string.prefs_use_floating_tile), false));
        assertNotNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void tileDragsTapsAndCloses() {
        MainActivity activity = TestApp.launchAgain().get();
        shadowOf(activity).clickMenuItem(R.id.action_minimize);
        Intent started = shadowOf(activity).getNextStartedService();

        View root = tileView(startTile(started)).findViewById(R.id.root_container);
        touch(root, MotionEvent.ACTION_DOWN, 10, 10);
        touch(root, MotionEvent.ACTION_MOVE, 60, 90);
        touch(root, MotionEvent.ACTION_UP, 60, 90);
        // The drag from (10,10) to (60,90) moves the tile by 50 and 80. The saved X of 50 and Y of
        // 180 are those moves added to the tile's starting place.
        assertEquals(50, TestApp.prefs().getInt(activity.getString(R.string.prefs_floatX), 0));
        assertEquals(180, TestApp.prefs().getInt(activity.getString(R.string.prefs_floatY), 0));

        FloatingViewService service = startTile(started);
        View tile = tileView(service);
        WindowManager.LayoutParams place = (WindowManager.LayoutParams) tile.getLayoutParams();
        // A tile started again opens at the saved place.
        assertEquals(50, place.x);
        assertEquals(180, place.y);
        touch(tile.findViewById(R.id.root_container), MotionEvent.ACTION_DOWN, 5, 5);
        // A 2-pixel move counts as a tap, which reopens MainActivity and stops the service.
        touch(tile.findViewById(R.id.root_container), MotionEvent.ACTION_UP, 7, 5);
        assertEquals(MainActivity.class.getName(), shadowOf(service).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(service).isStoppedBySelf());

        FloatingViewService closing = startTile(started);
        // The close button stops the service and also finishes the activity.
        tileView(closing).findViewById(R.id.close_btn).performClick();
        assertTrue(shadowOf(closing).isStoppedBySelf());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchToTileUnlessTheTileWasJustTouched() {
        TestApp.prefs().edit().putBoolean(TestApp.context().getString(R.string.prefs_launch_to_icon), true).apply();
        ActivityController<MainActivity> controller = TestApp.launchAgain();
        // With launch-to-icon on, a launch starts the tile and moves the task back.
        assertNotNull(shadowOf(controller.get()).getNextStartedService());
        assertTrue(shadowOf(controller.get()).isTaskMovedToBack());

        controller.pause().stop();
        TestApp.prefs().edit().putBoolean(TestApp.context().getString(R.string.prefs_touched_icon), true).apply();
        // Once the touched-icon flag is set, restarting and resuming the activity starts no tile.
        controller.restart().start().resume();
        assertNull(shadowOf(controller.get()).getNextStartedService());
    }

    @Test
    public void menuCloseEndsNotificationTileMintAndApp() {
        MainActivity activity = TestApp.launchAgain().get();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(notifications).getNotification(1337));
        // Consumes the stops recorded during launch, so the next getNextStoppedService after the
        // click returns the stop that close caused.
        while (shadowOf(activity).getNextStoppedService() != null) {
            // the stops of the launch itself
        }
        shadowOf(activity).clickMenuItem(R.id.action_close);
        // Close cancels notification 1337, stops FloatingViewService, logs "session closed" under
        // the checked tag and finishes the activity.
        assertNull(shadowOf(notifications).getNotification(1337));
        assertEquals(FloatingViewService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertTrue(ShadowLog.getLogsForTag("Mint").stream().anyMatch(log -> log.msg.equals("session closed")));
        assertTrue(activity.isFinishing());
    }
}
