/*
 * Drives the word search screen under Robolectric from a fixed word file and a launch that is not
 * the first. Letters are typed with the screen's own keyboard buttons, Go is pressed, and the
 * results are read back from the activity's list adapter as "WORD score". The tests cover the
 * clear buttons, the sort dialog and its saved choice, and the word-length seek bar. They also
 * cover the search rules, checked by running BackgroundTaskGetWords directly, and a download that
 * ends short and leaves the old word file in place.
 */
package com.jalmevik.wordshelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WordSearchTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // AsyncTask background work runs inline, so execute() has finished it on return; the
        // result step is posted to the main looper, and idle() then delivers it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Eleven words, written before launch so the activity starts with this file on disk.
        TestApp.saveWordFile("phantom\nmath\nmoth\nhat\ntomato\nphantoms\na\npan\noats\nunderstandings\nstandings\n");
        activity = TestApp.launchAgain().get();
    }

    private void type(int fieldId, String... keys) {
        View field = activity.findViewById(fieldId);
        // A touch-down alone, at (1,1), picks the field that the keyboard buttons below type into,
        // as the later clear checks show.
        field.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        for (String key : keys) {
            // The button's label has to equal the key exactly, as with "DEL" or "?"; findView
            // gives null when no key matches, and the click then throws NullPointerException.
            TestApp.findView(activity.findViewById(R.id.keyboard),
                    view -> view instanceof Button && ((Button) view).getText().toString().equals(key)).performClick();
        }
    }

    private List<String> shownWords() {
        List<String> words = new ArrayList<>();
        for (int i = 0; i < activity.adapterWordsList.getCount(); i++) {
            Map<?, ?> item = (Map<?, ?>) activity.adapterWordsList.getItem(i);
            // Strips the bold tags that mark contains letters, so "<b>P</b>AT" becomes "PAT", and
            // then appends the score.
            words.add(item.get("textViewWord").toString().replaceAll("<[^>]*>", "") + " " + item.get("textViewLetterScore"));
        }
        return words;
    }

    private void go() {
        activity.findViewById(R.id.buttonGo).performClick();
        // Without idle() the search result posted back to the main thread would not yet be in the
        // adapter.
        TestApp.idle();
    }

    @Test
    public void searchWithKeyboardListsScoredWords() {
        // DEL removes the X, which leaves ATOMH as the must letters.
        type(R.id.editText, "A", "T", "O", "M", "H", "X", "DEL");
        // PHANTOM alone fits P??N here: P and N come from this field, and each ? is one of the
        // must letters.
        type(R.id.editText2, "P", "?", "?", "N");
        go();
        assertEquals(List.of("PHANTOM 16"), shownWords());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar2).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.listViewResults).getVisibility());
    }

    @Test
    public void clearButtonsEmptyMustAndNoWords() {
        type(R.id.editText, "A", "T", "O", "M", "H");
        type(R.id.editText2, "P");
        Spinner spinner = activity.findViewById(R.id.spinner1);
        // Position 2 is set so the clear below can be seen to reset it.
        spinner.setSelection(2);
        // Clearing the contains field also puts the spinner back to position 1.
        activity.findViewById(R.id.buttonClear2).performClick();
        assertEquals("", text(R.id.editText2));
        assertEquals(1, spinner.getSelectedItemPosition());
        go();
        // TOMATO is absent because it needs a second T and a second O, which ATOMH lacks.
        assertEquals(List.of("MOTH 9", "MATH 9", "HAT 5"), shownWords());

        activity.findViewById(R.id.buttonClear).performClick();
        assertEquals("", text(R.id.editText));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.keyboard).getVisibility());
        // With the must field empty no search runs, so the list stays empty and the empty-list
        // notice stays hidden.
        go();
        assertEquals("an empty must field runs no search", List.of(), shownWords());
        assertEquals(View.GONE, activity.findViewById(R.id.emptyList).getVisibility());

        // X alone matches no word, so this time the search runs and the notice shows.
        type(R.id.editText, "X");
        go();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyList).getVisibility());

        type(R.id.editText2, "P");
        activity.findViewById(R.id.buttonClearAll).performClick();
        assertEquals("", text(R.id.editText) + text(R.id.editText2));
        assertEquals(View.GONE, activity.findViewById(R.id.emptyList).getVisibility());
    }

    private String text(int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void sortDialogReordersAndIsSaved() {
        type(R.id.editText, "P", "H", "A", "N", "T", "O", "M", "S");
        go();
        assertEquals("PHANTOMS 17", shownWords().get(0));
        shadowOf(activity).clickMenuItem(R.id.action_sort);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is the second sort choice; the list below is reordered by score, from 17 down
        // to 4.
        dialog.getListView().performItemClick(null, 1, 1);
        assertEquals(List.of("PHANTOMS 17", "PHANTOM 16", "MATH 9", "MOTH 9", "PAN 7", "HAT 5", "OATS 4"), shownWords());
        // The choice is stored as its position, with 0 as the fallback when nothing is saved.
        assertEquals(1, TestApp.prefs().getInt(activity.getString(R.string.prefs_sort_by_number), 0));
    }

    @Test
    public void lengthSeekBarFiltersAndAnyRestores() {
        type(R.id.editText, "P", "H", "A", "N", "T", "O", "M", "S");
        go();
        SeekBar seekBar = activity.findViewById(R.id.seekBarWordLength);
        // Progress 2 reads as length 4, and the list is unchanged until tracking stops.
        seekBar.setProgress(2);
        assertEquals("Word length: 4", ((TextView) activity.findViewById(R.id.textViewWordLength)).getText().toString());
        // The list only changes when tracking stops, so the test calls the listener itself, as
        // lifting a finger would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(List.of("MOTH 9", "MATH 9", "OATS 4", "PAN 7", "HAT 5"), shownWords());

        // The maximum reads "any" and brings back all seven PHANTOMS results.
        seekBar.setProgress(seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals("Word length: any", ((TextView) activity.findViewById(R.id.textViewWordLength)).getText().toString());
        assertEquals(7, shownWords().size());

        ((EditText) activity.findViewById(R.id.editText)).setText("UNDERSTANDINGS");
        go();
        seekBar.setProgress(seekBar.getMax() - 2);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals("Word length: 13", ((TextView) activity.findViewById(R.id.textViewWordLength)).getText().toString());
        // At this setting only STANDINGS comes out, and UNDERSTANDINGS itself does not.
        assertEquals(List.of("STANDINGS 14"), shownWords());
    }

    private List<String> find(String must, String contains, String position) {
        LinkedList<HashMap<String, String>> found = new LinkedList<>();
        // Runs the search without the screen, with a progress bar that is never shown; rows land
        // in found once idle() delivers the result.
        new BackgroundTaskGetWords(activity, activity, found, new ProgressBar(activity), 0, must, contains, position).execute();
        TestApp.idle();
        List<String> words = new ArrayList<>();
        for (HashMap<String, String> item : found) {
            words.add(item.get("textViewWord"));
        }
        return words;
    }

    @Test
    public void searchRules() throws Exception {
        TestApp.saveWordFile("pat\ntap\napt\npath\nthat\nhat\n");
        // Position "0" keeps only PAT, with P first, and "2" keeps only TAP, while "1" below lets
        // all three through; a lowercase must or contains still gives uppercase words.
        assertEquals("the contains letters are marked", List.of("<b>P</b>AT"), find("at", "p", "0"));
        assertEquals(List.of("TA<b>P</b>"), find("at", "p", "2"));
        assertEquals(List.of("<b>P</b>AT", "TA<b>P</b>", "A<b>P</b>T"), find("aT", "P", "1"));
        // T??T takes both Ts from this field and uses H and A, the must letters, for the two ?s.
        assertEquals("each ? is one of the player's letters", List.of("<b>T</b>HA<b>T</b>"), find("HA", "T??T", "1"));
        assertEquals("THAT needs a second T", List.of("HAT"), find("TAH", "", "1"));
        assertTrue(TestApp.wordFile().delete());
        // With no word file the search gives an empty list and does not fail.
        assertEquals(List.of(), find("TAH", "", "1"));
    }

    @Test
    public void failedDownloadKeepsTheOldFile() throws Exception {
        TestApp.saveWordFile("old\n");
        // The server promises 100 bytes more than it sends, so the download ends short.
        try (TestApp.WordServer server = new TestApp.WordServer("new\n", false)) {
            new BackgroundTaskFetchWordFile(activity, false).execute();
            TestApp.idle();
            // Exactly one request reached the server, so the fetch did not retry.
            assertEquals(1, server.requests.get());
        }
        // The short download left the existing file untouched.
        assertEquals("old\n", new String(Files.readAllBytes(TestApp.wordFile().toPath())));
    }
}
