/*
 * Drives the word-search screen: the user types letters into a required field and an optional
 * contains pattern (with ? gaps) into a second field through an in-app keyboard, and Go starts a
 * background task that fills wordsList, which a SimpleAdapter renders as HTML. wordsListFull keeps
 * an unfiltered snapshot (taken by resetWordsListFull) that the length seekbar filters from, and
 * setSortBy orders whatever is shown. Tapping a word hands it to FloatingViewService and sends the
 * task to the back. SharedPreferences carry state between launches, including inputs, sort order,
 * run count, ad height and floating-tile flags. onResume sets up billing, checks overlay
 * permission and decides whether to minimize to the tile.
 */
package com.jalmevik.wordshelper;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.core.graphics.ColorUtils;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.splunk.mint.Mint;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Objects;

public class MainActivity extends AppCompatActivity implements MainMenu {
    /**
     * Backs the adapter directly, so every change to it must be followed by notifyDataSetChanged.
     * Each map holds a "textViewLetterScore" numeric string and a "textViewWord" string that may
     * contain HTML tags.
     */
    private final LinkedList<HashMap<String, String>> wordsList = new LinkedList<>();
    /**
     * Unfiltered copy of the last results. It is cleared on Go and refilled only by
     * resetWordsListFull, and every length filter starts again from it.
     */
    private final LinkedList<HashMap<String, String>> wordsListFull = new LinkedList<>();
    /**
     * Scratch list used only inside filterWordsListLength to collect the words that pass the
     * length test.
     */
    private final LinkedList<HashMap<String, String>> wordsListPartial = new LinkedList<>();
    /**
     * Static weak reference so other classes can reach the live activity without keeping it in
     * memory. It is reassigned in onCreate and in onResume.
     */
    public static WeakReference<MainActivity> weakActivity;
    public SimpleAdapter adapterWordsList;
    private ListView listViewResults;
    private TextView emptyText;
    private TextView textViewWordLength;
    private SeekBar seekBarWordLength;
    private InputConnection ic;
    private MyKeyboard keyboard;
    /**
     * One intent is reused for every start and stop of FloatingViewService, so extras such as
     * "WORD" persist between uses unless they are removed.
     */
    private Intent serviceIntent;
    private RelativeLayout rlMain;
    private SharedPreferences prefs;
    /**
     * Full display height in pixels. Together with rlMainHeight it yields the height stored under
     * prefs_ad_height.
     */
    private int screenHeight;
    private LinearLayout llRemoveAds;
    /**
     * Height of the main frame. It is read again in delayed callbacks because it is zero until the
     * layout has been measured.
     */
    private int rlMainHeight;
    /**
     * Used by both the channel and the notification builder. On API 26+ a notification only shows
     * if these two ids match.
     */
    private final String notificationChannelId = "whnote";
    private BillingClass billingClass;
    // Create the preference object
    private AuthPreferences authPreferences;
    /**
     * The selected spinner item is kept twice: as a String passed to BackgroundTaskGetWords and as
     * an int saved to prefs. Both stay 0 until the selection listener fires.
     */
    private String spinnerPosition ="0";
    private int spinnerPositionInt = 0;

    /**
     * Touch listeners on the edit texts return false without calling performClick, hence the
     * suppressed lint warning.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_float);

        //Keep the system soft keyboard from showing for the input fields
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        //Set up preferences
        if (prefs== null) {
            // Loaded before anything else in onCreate because nearly every later step reads or
            // writes these preferences.
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }

        weakActivity = new WeakReference<>(this);
        if(serviceIntent == null){
            serviceIntent = new Intent(MainActivity.this, FloatingViewService.class);
        }
        rlMain = findViewById(R.id.rlMain);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        // At this point the view has not been laid out yet, so getHeight returns 0. The real value
        // is taken later in the ad callbacks and in adjustScreenSize.
        rlMainHeight = rlMain.getHeight();
        // Default 50 percent gives a ratio of 0.5, so the window background is black at about half
        // alpha.
        setTransparency(prefs.getFloat(getResources().getString(R.string.prefs_transparency),50));
        // Run counter. Suppose the stored value is 5: the else branch refreshes the word file,
        // resets the count to 0, and 1 is written below. The result is a refresh every fifth
        // launch after the first.
        int numberRuns = prefs.getInt(getResources().getString(R.string.prefs_number_of_runs), 0);
        if (prefs.getBoolean(getResources().getString(R.string.prefs_first_time_run), true)) {
            //the app is being launched for first time, do something
            updateWordsListFile();
            Intent welcomeIntent = new Intent(MainActivity.this, WelcomeActivity.class);
            startActivity(welcomeIntent);
            prefs.edit().putBoolean(getResources().getString(R.string.prefs_first_time_run), false).apply();
            prefs.edit().putBoolean(getResources().getString(R.string.prefs_use_floating_tile), true).apply();
        } else {
            if (numberRuns>=5) {
                updateWordsListFile();
                numberRuns = 0;
            }
        }

        // The counter is always written as the read value plus one. On the first launch 0 becomes
        // 1, and afterwards it climbs 2, 3, 4, 5 before the refresh resets it.
        prefs.edit().putInt(getResources().getString(R.string.prefs_number_of_runs), numberRuns+1).apply();

        // Google Mobile Ads
        llRemoveAds = findViewById(R.id.llRemoveAds);
        // The initialization callback is empty, so the ad request below is issued without waiting
        // for it.
        MobileAds.initialize(this, initializationStatus -> {
        });

        AdView mAdView1 = findViewById(R.id.adView1);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView1.loadAd(adRequest);
        mAdView1.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

                // Waits 2000 ms so the layout is re-measured with the banner in place. For
                // example, 2340 minus a 2180 frame stores an ad height of 160.
                llRemoveAds.postDelayed(() -> {
                    // Update the frame height after the Ad loads
                    rlMainHeight = rlMain.getHeight();
                    int difference = screenHeight - rlMainHeight;

                    Log.d("trad","ad height is (ad loaded): "+ difference);
                    prefs.edit().putInt(getResources().getString(R.string.prefs_ad_height), difference).apply();
                }, 2000);
            }
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Update the frame height after the Ad fails to load
                rlMainHeight = rlMain.getHeight();
                // On failure there is no delay; the current frame height is used as it is.
                int difference = screenHeight - rlMainHeight;

                Log.d("trad","ad height is (failed to load): "+ difference);
                prefs.edit().putInt(getResources().getString(R.string.prefs_ad_height), difference).apply();
            }
        });

        // keys of the word maps shown in each list item
        String[] from = {"textViewLetterScore", "textViewWord"};
        //int for the TextViews in R.layout.list_item
        int[] to = {R.id.textViewLetterScore, R.id.textViewWord};

        // create an empty SimpleAdapter
        adapterWordsList = new SimpleAdapter(this, wordsList, R.layout.list_item, from, to);
        //Check if string has html
        adapterWordsList.setViewBinder((view, object, s) -> {
            // Binds each "from" key. Spanned values are set directly, and any other value is
            // parsed as HTML so tags in word strings render. Every path returns true, so
            // SimpleAdapter's default binding never runs.
            if ((object instanceof Spanned) && (view instanceof TextView)) {
                ((TextView)view).setText((Spanned)object);
                return true;
            }
            //Set string have html
            if (view instanceof TextView) {
                ((TextView)view).setText(Html.fromHtml(String.valueOf(object), Html.FROM_HTML_MODE_LEGACY));
                return true;
            }
            return true;
        });

        listViewResults = findViewById(R.id.listViewResults);
        //create headerView and use it to fill in the gap of the first item in the listViewResults
        View headerView = getLayoutInflater().inflate(R.layout.list_item_header_view,listViewResults,false);
        // The header is not selectable and shifts list positions by one. Because the adapter is
        // wrapped, the id passed to clicks is the index into wordsList: tapping the first word
        // gives position 1 and id 0.
        listViewResults.addHeaderView(headerView,null,false);
        emptyText = findViewById(R.id.emptyList);
        emptyText.setVisibility(View.GONE);
        // Showing the list Results
        listViewResults.setAdapter(this.adapterWordsList);

        // Uses id rather than position to index wordsList, because of the header offset.
        listViewResults.setOnItemClickListener((AdapterView<?> adapterView, View view, int position, long id) -> {
            Log.d("trad3", "position is: "+position);
            Log.d("trad3", "id is: "+id);
            Log.d("trad3", "id is: "+wordsList.get((int) id).get("textViewWord"));
            //Start service and close app
            serviceIntent.putExtra("WORD",wordsList.get((int) id).get("textViewWord").replaceAll("<[^>]*>", ""));
            if (prefs.getBoolean(getResources().getString(R.string.prefs_use_floating_tile),true)) {
                startService(serviceIntent);
                moveTaskToBack(true);
            }
            else{
                moveTaskToBack(true);
            }
        });

        final EditText editTextMustInputString = findViewById(R.id.editText);
        // A raw text input type, together with the window flag above, keeps input on the custom
        // keyboard. Selectable text keeps the cursor and selection working.
        editTextMustInputString.setRawInputType(InputType.TYPE_CLASS_TEXT);
        editTextMustInputString.setTextIsSelectable(true);
        // Restores the text saved the last time Go was pressed. It is null on the very first run.
        editTextMustInputString.setText(prefs.getString(getResources().getString(R.string.prefset1text),null));

        keyboard = findViewById(R.id.keyboard);
        // The custom keyboard writes through whichever InputConnection it was last given. Each
        // touch and clear handler below creates a new one so keys go to the field the user is
        // working in.
        ic = editTextMustInputString.onCreateInputConnection(new EditorInfo());
        keyboard.setInputConnection(ic);

        // Returning false lets the EditText still handle the touch itself, placing the cursor and
        // taking focus.
        editTextMustInputString.setOnTouchListener((view, motionEvent) -> {
            keyboard.setVisibility(View.VISIBLE);
            listViewResults.setVisibility(View.GONE);
            ic = editTextMustInputString.onCreateInputConnection(new EditorInfo());
            keyboard.setInputConnection(ic);
            editTextMustInputString.setHint("");
            return false;
        });
        // The hint is cleared on touch and restored only when the field loses focus.
        editTextMustInputString.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                editTextMustInputString.setHint(getResources().getString(R.string.hint1));
            }
        });

        ImageButton imageButtonClear1 = findViewById(R.id.buttonClear);
        imageButtonClear1.setOnClickListener((view) -> {
            editTextMustInputString.setText(null);
            editTextMustInputString.requestFocus();
            ic = editTextMustInputString.onCreateInputConnection(new EditorInfo());
            keyboard.setInputConnection(ic);
            keyboard.setVisibility(View.VISIBLE);
            listViewResults.setVisibility(View.GONE);
        });

        final EditText editTextOptionalInputString = findViewById(R.id.editText2);
        editTextOptionalInputString.setRawInputType(InputType.TYPE_CLASS_TEXT);
        editTextOptionalInputString.setTextIsSelectable(true);
        editTextOptionalInputString.setText(prefs.getString(getResources().getString(R.string.prefset2text),null));
        editTextOptionalInputString.setOnTouchListener((view, motionEvent) -> {
            keyboard.setVisibility(View.VISIBLE);
            listViewResults.setVisibility(View.GONE);
            editTextOptionalInputString.setHint("");
            ic = editTextOptionalInputString.onCreateInputConnection(new EditorInfo());
            keyboard.setInputConnection(ic);
            return false;
        });
        editTextOptionalInputString.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                editTextOptionalInputString.setHint(getResources().getString(R.string.hint2));
            }
        });

        final Spinner spinner1 = findViewById(R.id.spinner1);
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(
                this,
                R.array.spinnner_position_array, //an array of spinner item
                R.layout.spinner_text); //setlayout for spinner item
        spinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        spinnerAdapter.notifyDataSetChanged();
        spinner1.setAdapter(spinnerAdapter);
        // Restores the last saved spinner item, falling back to item 1. The clear buttons reset to
        // the same item 1.
        spinner1.setSelection(prefs.getInt(getResources().getString(R.string.prefsspinnerpos),1));
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Both forms are updated together so the task argument and the saved preference
                // always agree.
                spinnerPosition=Integer.toString(position);
                spinnerPositionInt = position;
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        ImageButton imageButtonClear2 = findViewById(R.id.buttonClear2);
        imageButtonClear2.setOnClickListener((view) -> {
            editTextOptionalInputString.setText(null);
            editTextOptionalInputString.requestFocus();
            // Resetting the spinner to 1 matches the default used when nothing is saved.
            spinner1.setSelection(1);
            ic = editTextOptionalInputString.onCreateInputConnection(new EditorInfo());
            keyboard.setInputConnection(ic);
            keyboard.setVisibility(View.VISIBLE);
            listViewResults.setVisibility(View.GONE);
        });

        final ProgressBar progressBar = findViewById(R.id.progressBar2);

        Button buttonGo = findViewById(R.id.buttonGo);
        buttonGo.setOnClickListener((view) -> {
            // Hides the keyboard and shows the results area before the search starts so progress
            // is visible.
            emptyText.setVisibility(View.GONE);
            keyboard.setVisibility(View.GONE);
            listViewResults.setVisibility(View.VISIBLE);
            // Old results are cleared and the adapter notified first. The list therefore empties
            // even when no search runs because the letters field is blank.
            wordsListFull.clear();
            wordsList.clear();
            adapterWordsList.notifyDataSetChanged();
            // All three inputs are saved here; onCreate reads them back on the next launch.
            prefs.edit().putString(getResources().getString(R.string.prefset1text),editTextMustInputString.getText().toString()).apply();
            prefs.edit().putString(getResources().getString(R.string.prefset2text),editTextOptionalInputString.getText().toString()).apply();
            prefs.edit().putInt(getResources().getString(R.string.prefsspinnerpos),spinnerPositionInt).apply();

            String containsInputString = editTextOptionalInputString.getText().toString();
            Log.d("trad","edit text 2 is: " + editTextOptionalInputString.getText().toString());
            // ? wildcards become 9 so the input can be split where letters and gaps meet
            String wildcardInputString = editTextOptionalInputString.getText().toString().replace("?","9");
            // The lookbehind/lookahead regex splits wherever a non-digit meets a digit, keeping
            // both sides. "99AB" becomes ["99","AB"] and "9AB9" becomes ["9","AB","9"].
            String[] numTest = wildcardInputString.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");
            Log.d("words","edittext2 is: "+Arrays.toString(numTest));
            // Two pieces means the gaps are only at one end: "??AB" or "AB?" both reduce to "AB",
            // since edge gaps add no constraint.
            if(numTest.length ==2){
                containsInputString = wildcardInputString.replaceAll("9","");
                Log.d("trad","contains input string is: " + containsInputString);
            }
            // Gaps at both ends only, as in "?AB?", also reduce to "AB". Inner gaps such as "P??N"
            // fail this test and the pattern is passed on unchanged.
            if(numTest.length ==3 && numTest[0].contains("9") && numTest[2].contains("9")){
                containsInputString = wildcardInputString.replaceAll("9","");
                Log.d("trad","contains input string is: " + containsInputString);
            }
            // A pattern with no letters at all, such as "???", is replaced by an empty string,
            // meaning no contains constraint.
            if(!TextUtils.isEmpty(editTextOptionalInputString.getText())) {
                if (!editTextOptionalInputString.getText().toString().matches(".*[a-zA-Z].*")){
                    Log.d("trad","edit text 2 doesn't contain letters");
                    containsInputString="";
                }
            }

            // A search runs only when the letters field has text. The task receives wordsList to
            // fill, along with the progress bar and the saved sort order.
            if (!TextUtils.isEmpty(editTextMustInputString.getText())) {
                int sortBy = prefs.getInt(getResources().getString(R.string.prefs_sort_by_number), 0);

                // use async task to get words if the letters string is not empty
                new BackgroundTaskGetWords(this, this, wordsList, progressBar, sortBy, editTextMustInputString.getText().toString(), containsInputString, spinnerPosition).execute();
            }

        });

        Button buttonClearAll = findViewById(R.id.buttonClearAll);
        buttonClearAll.setOnClickListener((view) -> {
            // Resets both fields and the spinner, and points the keyboard back at the first field.
            editTextMustInputString.setText(null);
            editTextMustInputString.requestFocus();
            editTextOptionalInputString.setText(null);
            spinner1.setSelection(1);
            ic = editTextMustInputString.onCreateInputConnection(new EditorInfo());
            keyboard.setInputConnection(ic);
            keyboard.setVisibility(View.VISIBLE);
            listViewResults.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
        });

        // set up the word length seekBar
        textViewWordLength = findViewById(R.id.textViewWordLength);
        // The label starts as "any". onProgressChanged keeps it in step with the bar after that.
        textViewWordLength.setText(getResources().getString(R.string.word_length_any));
        seekBarWordLength = findViewById(R.id.seekBarWordLength);
        seekBarWordLength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Kept in the listener so onStopTrackingTouch can use the last progress reported
            // during the drag.
            int progressChangedValue = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressChangedValue = progress;
                // At max the label reads "any"; otherwise length is progress + 2. For example,
                // progress 3 shows 5, and progress 0 shows the minimum of 2.
                if (progress >= seekBar.getMax()) {
                    textViewWordLength.setText(getResources().getString(R.string.word_length_any));
                } else {
                    textViewWordLength.setText(getResources().getString(R.string.word_length, String.valueOf(progressChangedValue + 2)));
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // Filtering runs once, when the drag ends. filterWordsListLength subtracts the
                // same 2 to decide whether the bar is at max.
                filterWordsListLength(progressChangedValue + 2);
            }
        });

        // Populate scores for letters
        new LetterValues().LetterValuesPut();

        // Set up the main menu across the top of the screen
        Toolbar myToolbar = findViewById(R.id.top_toolbar);
        if (myToolbar.getOverflowIcon()!=null){
            // Tints the overflow icon white so it shows on the toolbar.
            myToolbar.getOverflowIcon().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.WHITE, BlendModeCompat.SRC_ATOP));}
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true); //show icon
            //Changing ActionBar icon
            getSupportActionBar().setIcon(R.drawable.ic_launcher);  //change icon
        }

        // Create the notification and the notification channel
        createNotificationChannel();
        // The channel is created first because on API 26+ a notification posted to a missing
        // channel is not shown.
        createNotification();

        // Set up the GPlay IAP billing class
        authPreferences = new AuthPreferences(MainActivity.this);
        // The remove-ads token is set to false on every create. Purchase state is queried again in
        // onResume.
        authPreferences.setRemoveAdsToken(false);

        // Set up update alert for first time after update
        Log.d("trad","shown update notice1 is: "+prefs.getBoolean(getResources().getString(R.string.prefs_shown_update_notice1),false));
        Log.d("trad","starting to show update notice");
        // The dialog keeps appearing on each launch until its OK button stores the shown flag.
        if (!prefs.getBoolean(getResources().getString(R.string.prefs_shown_update_notice1),false)){
            createUpdateAlert();
        }
        // Mint crash, exception and ANR intializer
        Mint.initAndStartSession(this.getApplication(), "YOUR_MINT_API_KEY");

    }
    /**
     * Low importance and a null sound make the channel silent. Below API 26 nothing is created and
     * the builder's own priority applies.
     */
    private void createNotificationChannel(){
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            String description = getString(R.string.notification_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(notificationChannelId, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            channel.setSound(null,null);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Builds a persistent notification that reopens the app with a launcher-style intent. Any
     * extra instance this creates is finished by onResume's isTaskRoot check.
     */
    public void createNotification(){
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        Log.d("trad3", "Setting Pending Intent for Activity");

        // Create the notification object to be displayed to the user
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, notificationChannelId)
                .setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(getResources().getString(R.string.notification_description))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSound(null)
                .setDefaults(0)
                .setContentIntent(contentPendingIntent)
                .setAutoCancel(false);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        //Display notification to the user
        if (prefs.getBoolean(getResources().getString(R.string.prefs_display_notification), true)) {
            // Id 1337 is also used by the close menu item to cancel this notification. It is
            // posted only while prefs_display_notification is true, which is the default.
            notificationManager.notify(1337, mBuilder.build());
        }
    }
    /**
     * Returns null once the activity has been collected, so callers must check the result.
     */
    public static MainActivity getmInstanceActivity(){
        return weakActivity.get();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 2084 is the request code checkForPermission uses for the overlay settings screen.
        if (requestCode == 2084) {
            Log.d("trad3", "onactivity result Request code: " + requestCode + ", " + resultCode + ", " + RESULT_OK);
            Log.d("trad3", "onactivity result settingscanoverlay: " + Settings.canDrawOverlays(this));
            // The tile preference follows the actual permission state whatever resultCode says.
            // Minimizing happens only when the result is RESULT_OK.
            if (Settings.canDrawOverlays(this)) {
                prefs.edit().putBoolean(getResources().getString(R.string.prefs_use_floating_tile), true).apply();
            }
            if (resultCode==RESULT_OK) {
                initializeView();
                Log.d("trad3", "onactivity result settingscanoverlay: " + Settings.canDrawOverlays(this));
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }
    /**
     * Delegates to minimizeToFloatingTile. It is reached after the permission is granted or
     * already held.
     */
    private void initializeView() {
        minimizeToFloatingTile();
    }

    /**
     * Starts the background download of the word file. onCreate calls this on the first run and
     * every fifth launch.
     */
    public void updateWordsListFile(){
        BackgroundTaskFetchWordFile backgroundTaskFetchWordFile = new BackgroundTaskFetchWordFile(this,false);
        backgroundTaskFetchWordFile.execute();
    }
    /**
     * Always rebuilds from wordsListFull, so moving the bar back up restores words hidden earlier.
     * The filter keeps words whose tag-stripped length is at most wordLength: "<b>CAT</b>" counts
     * as 3 and passes a limit of 5.
     */
    private void filterWordsListLength(int wordLength){
        emptyText.setVisibility(View.GONE);
        wordsListPartial.clear();
        wordsList.clear();
        wordsList.addAll(wordsListFull);
        adapterWordsList.notifyDataSetChanged();
        Log.d("trad3", "Size of words list at start of filter: "+wordsList.size());

        // Filters only while the seekbar (wordLength - 2) is below its max. Otherwise the full
        // list from wordsListFull stays as it is.
        if (wordLength - 2 < seekBarWordLength.getMax()) {
            for (int i = 0; i<wordsList.size(); i++) {
                System.out.println("checking "+ wordsList.get(i));
                if (Objects.requireNonNull(wordsList.get(i).get("textViewWord").replaceAll("<[^>]*>", "")).length() <= wordLength) {
                    wordsListPartial.add(wordsList.get(i));
                }
            }
            wordsList.clear();
            wordsList.addAll(wordsListPartial);
            //Sort according to preferences
            setSortBy(prefs.getInt(getResources().getString(R.string.prefs_sort_by_number), 0), false);
            adapterWordsList.notifyDataSetChanged();

            Log.d("trad3", "Size of words list while filtering: "+wordsList.size());
        }
        // The slide-up animation runs whether or not filtering happened.
        final Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        listViewResults.startAnimation(animation);
    }
    /**
     * Sorts wordsList in place and shows the empty message when it has no items. Only values 0 and
     * 1 do anything; any other value leaves the list and adapter untouched.
     */
    public void setSortBy(int wordSortby, boolean resetSeekBar){
        Log.d("trad3", "Sort by number: "+wordSortby);
        if (wordsList.size()<=0){
            emptyText.setVisibility(View.VISIBLE);
        }
        switch (wordSortby) {
            case 0:
                // Sorts ascending by stripped word length, then by numeric score, and the reverse
                // below turns this into longest first with higher scores first among equal
                // lengths. For example, CATS(6), DOG(5) and ACT(7) become CATS, ACT, DOG.
                wordsList.sort((a, b) -> {
                    int results = Objects.requireNonNull(a.get("textViewWord").replaceAll("<[^>]*>", "")).length() - Objects.requireNonNull(b.get("textViewWord").replaceAll("<[^>]*>", "")).length();
                    if (results != 0) {
                        return results;
                    } else {
                        // Scores are compared as BigDecimal, so every "textViewLetterScore" must
                        // be a parseable number.
                        return new BigDecimal(a.get("textViewLetterScore")).compareTo(new BigDecimal(b.get("textViewLetterScore")));
                    }
                });
                Collections.reverse(wordsList);
                // Moving the bar to max changes its label to "any" through onProgressChanged.
                // onStopTrackingTouch does not fire, so no filter is triggered.
                if (resetSeekBar) {
                    seekBarWordLength.setProgress(seekBarWordLength.getMax()); //set the seekbar back to the right
                }
                adapterWordsList.notifyDataSetChanged();
                break;

            case 1:
                // Sorts by score first and length second, then reverses: highest score first, and
                // the longer word first on equal scores.
                Collections.sort(wordsList, (a, b) -> {
                    int results = new BigDecimal(a.get("textViewLetterScore")).compareTo(new BigDecimal(b.get("textViewLetterScore")));
                    if (results != 0) {
                        return results;
                    } else {
                        return Objects.requireNonNull(a.get("textViewWord").replaceAll("<[^>]*>", "")).length() - Objects.requireNonNull(b.get("textViewWord").replaceAll("<[^>]*>", "")).length();
                    }
                });
                Collections.reverse(wordsList);
                if (resetSeekBar) {
                    seekBarWordLength.setProgress(seekBarWordLength.getMax()); //set the seekbar back to the right
                }
                adapterWordsList.notifyDataSetChanged();
                break;
        }
    }
    /**
     * Snapshots the shown list as the base for length filtering. It must run after results are
     * loaded, or a filter would restore an empty list.
     */
    public void resetWordsListFull(){
        wordsListFull.clear();
        wordsListFull.addAll(wordsList);
    }
    /**
     * If the floating tile is enabled but overlay permission is missing, asks for permission and
     * returns through onActivityResult. Otherwise starts the tile service or just moves the task
     * to the back.
     */
    private void minimizeToFloatingTile(){
        Log.d("trad3","Minimizing to Tile2 usefloatingtile is: "+prefs.getBoolean(getResources().getString(R.string.prefs_use_floating_tile),false));
        if (prefs.getBoolean(getResources().getString(R.string.prefs_use_floating_tile),true)) {
            Log.d("trad3","if prefsusefloatingtile is true: "+prefs.getBoolean(getResources().getString(R.string.prefs_use_floating_tile),false));
            if(!Settings.canDrawOverlays(this)) {
                Log.d("trad3", "Settings.candrawoverlays is false");
                Toast.makeText(this, getResources().getString(R.string.permission_toast), Toast.LENGTH_LONG).show();
                // Once granted, onActivityResult calls initializeView, which comes back here and
                // takes the else branch.
                checkForPermission();
            }

            else {
                Log.d("trad3", "moving to back");
                // With false, moveTaskToBack only acts when this activity is the root of its task.
                moveTaskToBack(false);
                serviceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                serviceIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Drops any word left on the shared intent by an earlier list tap, so the tile
                // opens without a preselected word.
                serviceIntent.removeExtra("WORD");
                startService(serviceIntent);

            }
        }
        else {
            moveTaskToBack(false);
        }

    }
    /**
     * Expects a percentage from 0 to 100. The background is blended from transparent to black by
     * that ratio: 50 gives about half alpha, and 0 is fully transparent.
     */
    public void setTransparency(float transparencyPercent) {
        float transparencyRatio = transparencyPercent /100;
        Log.d("trad3", "Percent is: "+transparencyRatio);
        int blendColor = ColorUtils.blendARGB(Color.TRANSPARENT, Color.BLACK, transparencyRatio);
        getWindow().getDecorView().setBackgroundColor(blendColor);

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Close cancels notification 1337, stops the tile service and finishes with the crash
        // session closed.
        if (id == R.id.action_close) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(1337);
            }
            stopService(new Intent(MainActivity.this, FloatingViewService.class));
            finishMainActivity();
        }
        else if (id == R.id.action_sort) {
            showSortDialog();
        }
        else if (id == R.id.action_minimize) {
            Log.d("trad","Minimizing to floating tile from top menu");
            minimizeToFloatingTile();
        }
        else if (id == R.id.action_settings) {
            Intent settings = new Intent(MainActivity.this, SettingsActivity.class);
            startActivity(settings);
            overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
        }
        // Every item still falls through to the superclass result after its own handling.
        return super.onOptionsItemSelected(item);
    }
    private void showSortDialog() {
        CharSequence[] cs = {getResources().getString(R.string.dialog_sortbylength), getResources().getString(R.string.dialog_sortbyscore)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.menu_sort));
        // The dialog item index matches setSortBy's cases, 0 for length and 1 for score. It is
        // saved so later filters and searches use the same order.
        builder.setItems(cs, (dialog, item) -> {
            prefs.edit().putInt(getResources().getString(R.string.prefs_sort_by_number), item).apply();
            setSortBy(item,false);
            dialog.dismiss();
        });
        builder.create().show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingClass.billingClient != null) {
            billingClass.billingClient.endConnection();
        }
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, minimizeToFloatingTile decides between showing the tile
        // and moving the task to the back.
        super.onBackPressed();
        minimizeToFloatingTile();
    }

    // Function is triggered when the service needs permission to appear over other applications
    public void checkForPermission() {
        // Check if we already have permission to draw over other apps
        if (!Settings.canDrawOverlays(this)) {
            // if not construct intent to request permission
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            // request permission via start activity for result
            startActivityForResult(intent, 2084);
        } else {
            // Permission is already held, so this goes straight to minimizing.
            initializeView();
        }
    }

    /**
     * Closes the crash-reporting session before finishing the activity.
     */
    public void finishMainActivity() {
        Mint.closeSession(this.getApplication());
        finish();
    }

    @Override
    public void onPurchaseItemClick(View view) {
        // start purchase flow
        Log.d("trad","button clicked");
        // Uses the BillingClass created in onResume.
        billingClass.initiatePurchase();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The touched-icon flag is cleared on every stop. The next onResume with launch-to-icon
        // enabled therefore minimizes unless the flag is set again in between.
        prefs.edit().putBoolean(getResources().getString(R.string.prefs_touched_icon), false).apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // billingClass is created lazily on the first resume with the remove-ads view. Later
        // resumes only query purchases again.
        if (billingClass !=null){
            Log.d("trad","running billingClass.queryPurchasesAsync");
            billingClass.queryPurchasesAsync();
        }else{
            llRemoveAds = findViewById(R.id.llRemoveAds);
            billingClass = new BillingClass(getApplicationContext(), llRemoveAds);
            billingClass.startConnection();
            Log.d("trad","running billingClass.queryPurchasesAsync2");
            billingClass.queryPurchasesAsync();
        }
        // Losing overlay permission turns the floating tile preference off, so list taps and
        // minimizing just move the task back.
        if (!Settings.canDrawOverlays(this)){ // check if we have permission for draw over apps
            if (prefs != null) {
                prefs.edit().putBoolean(getResources().getString(R.string.prefs_use_floating_tile), false).apply();
                Log.d("trad","MainActivity setting floating tile to false in onResume");
                Log.d("trad","MainActivity first time run is: "+prefs.getBoolean(getResources().getString(R.string.prefs_first_time_run), true));
            }
        }
        // Re-measures the ad height 2000 ms after each resume.
        adjustScreenSize();
        // A second instance that is not the task root finishes immediately, so only one copy of
        // the screen stays in the task.
        if(!isTaskRoot()){ // check if we should continue activity on launch
            finish();
        }
        else {
            weakActivity = new WeakReference<>(this);
            if (serviceIntent == null) {
                serviceIntent = new Intent(MainActivity.this, FloatingViewService.class);
            }

            if (prefs== null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(this);
            }

            Log.d("trad3", "On Resume, touchIcon is: " + prefs.getBoolean(getResources().getString(R.string.prefs_touched_icon), false));
            // With launch-to-icon enabled and the icon not touched, the app minimizes to the tile.
            // In every other case the service is stopped so no tile floats over the visible
            // screen.
            if (prefs.getBoolean(getResources().getString(R.string.prefs_launch_to_icon), false)) {
                Log.d("trad3", "Minimizing to Tile" + prefs.getBoolean(getResources().getString(R.string.prefs_launch_to_icon), false));
                if (!prefs.getBoolean(getResources().getString(R.string.prefs_touched_icon), false)) {
                    minimizeToFloatingTile();
                    prefs.edit().putBoolean(getResources().getString(R.string.prefs_touched_icon), false).apply();
                } else {
                    stopService(serviceIntent);
                }
            } else {
                stopService(serviceIntent);
                Log.d("trad3", "Stopping Service");
            }
        }
    }

    /**
     * Repeats the ad-height calculation from the ad callbacks, delayed 2000 ms so the latest
     * layout height is used.
     */
    private void adjustScreenSize(){
        if (llRemoveAds != null) {
            llRemoveAds.postDelayed(() -> {
                // Delay in case ad hasn't been loaded yet
                // Update the frame height after the Ad loads
                rlMainHeight = rlMain.getHeight();
                int difference = screenHeight - rlMainHeight;
                prefs.edit().putInt(getResources().getString(R.string.prefs_ad_height), difference).apply();
            }, 2000);
        }
    }

    /**
     * The shown flag is stored only by the positive button, so closing the dialog any other way
     * shows it again on the next launch.
     */
    private void createUpdateAlert(){
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_baseline_info_24)
                .setTitle("What's New")
                .setMessage("v1.42:\n\nThe CONTAINS input box now accepts wildcards.\n\nYou can now enter one or more ? in the CONTAINS input box to represent gaps in between letters.\n\nFor example, if your letters are 'ATOMH' and your contains letters are 'P??N', " +
                        "the search will return words such as 'PHANTOM'.\n\nGive it a try!")

                // Set OK Button
                .setPositiveButton(getResources().getString(R.string.gotitem), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(getResources().getString(R.string.prefs_shown_update_notice1), true).apply();
                    }
                })
                .show();
    }
}
