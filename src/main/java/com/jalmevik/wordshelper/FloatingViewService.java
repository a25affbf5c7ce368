/*
 * Runs a small overlay window that floats above other apps, shows a word and can be dragged.
 * onCreate inflates the view and adds it to the WindowManager at the position saved in
 * preferences. onStartCommand then puts the WORD extra into its text view. A drag moves the
 * window, and every release saves the new position. A release that moves less than 10 pixels on
 * each axis counts as a tap: it opens MainActivity and stops the service, and onDestroy then
 * removes the view.
 */
package com.jalmevik.wordshelper;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.splunk.mint.Mint;

@SuppressWarnings("deprecation")
public class FloatingViewService extends Service {

    /**
     * Fetched in onCreate; it is null if the service lookup failed, and then the view is never
     * added.
     */
    private WindowManager mWindowManager;
    private View mFloatingView;
    /**
     * Stores the overlay's last x/y position and the touched-icon flag across restarts.
     */
    private SharedPreferences prefs;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @SuppressLint("InflateParams")
    @Override
    public void onCreate() {
        super.onCreate();
        //Inflate the floating view layout we created
        mFloatingView = LayoutInflater.from(this).inflate(R.layout.layout_floating_widget, null);

//Add the view to the window.
        final int LAYOUT_FLAG;
        // From Android O on, overlays must use TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(FloatingViewService.this);

        // FLAG_NOT_FOCUSABLE lets key input keep going to the app underneath, while the overlay
        // still gets touches.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

//Specify the view position
        params.gravity = Gravity.TOP | Gravity.START;        //Initially view will be added to top-left corner

        // The position restores from preferences; on first run it starts at x 0, y 100 from the
        // top-left corner set by gravity.
        params.x = prefs.getInt(getResources().getString(R.string.prefs_floatX), 0);
        params.y = prefs.getInt(getResources().getString(R.string.prefs_floatY), 100);


        try {
            //Add the view to the window
            mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

            if (mWindowManager != null) {
                mWindowManager.addView(mFloatingView, params);
            }
        } catch(Exception ex){
            // A failed addView, for example without overlay permission, is reported to Mint and
            // logged, and the service keeps running without a visible view.
            Mint.logException(ex);
            ex.printStackTrace();
        }

//Set the close button
        ImageView closeButton = mFloatingView.findViewById(R.id.close_btn);
        // The close button stops this service and also finishes MainActivity when an instance is
        // available.
        closeButton.setOnClickListener(view -> {
            stopSelf();
            if(MainActivity.getmInstanceActivity() != null) {
                MainActivity.getmInstanceActivity().finishMainActivity();
            }
        });

        //Drag and move floating view using user's touch action.
        mFloatingView.findViewById(R.id.root_container).setOnTouchListener(new View.OnTouchListener() {
            // These hold the window position and raw touch point captured on ACTION_DOWN; the move
            // and release steps measure against them.
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        //remember the initial position.
                        initialX = params.x;
                        initialY = params.y;

                        //get the touch location
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        // The deltas use raw screen coordinates, so the window's own movement does
                        // not skew them. For example, a release 5 px right and 3 px up gives Xdiff
                        // 5 and Ydiff -3, which counts as a tap; a 10 px move does not.
                        int Xdiff = (int) (event.getRawX() - initialTouchX);
                        int Ydiff = (int) (event.getRawY() - initialTouchY);
                        Log.d("trad3", "Xdiff: " + Xdiff);
                        Log.d("trad3", "Ydiff: " + Ydiff);

                        // The position is saved on every release, tap or drag, so the next
                        // onCreate restores it.
                        prefs.edit().putInt(getResources().getString(R.string.prefs_floatX), params.x).apply();
                        prefs.edit().putInt(getResources().getString(R.string.prefs_floatY), params.y).apply();


                        //The check for Xdiff <10 && YDiff< 10 because sometime elements moves a little while clicking.
                        //So that is click event.
                        if (Xdiff > -10 && Xdiff < 10 && Ydiff > -10 && Ydiff < 10) {

                            Intent mainIntent = new Intent(FloatingViewService.this, MainActivity.class);

                            // NEW_TASK is required to start an activity from a service. SINGLE_TOP
                            // and REORDER_TO_FRONT bring an existing MainActivity forward instead
                            // of stacking a new one.
                            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            // The touched-icon preference is set before the activity starts, so
                            // MainActivity can read it.
                            prefs.edit().putBoolean(getResources().getString(R.string.prefs_touched_icon), true).apply();
                            startActivity(mainIntent);
                            // Stopping the service leads to onDestroy, which removes the overlay
                            // while the activity is shown.
                            stopSelf();

                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        //Calculate the X and Y coordinates of the view.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);

                        //Update the layout with new X & Y coordinate
                        mWindowManager.updateViewLayout(mFloatingView, params);
                        return true;
                }
                return false;
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, and that case is skipped here. mFloatingView
        // already exists because onCreate runs before the first onStartCommand.
        if (intent != null && intent.getExtras() != null) {
            String word = intent.getStringExtra("WORD");

            TextView textView = mFloatingView.findViewById(R.id.textViewDisplayWord);

            if (textView != null) {
                textView.setText(word);
            }

            Log.d("trad3", "setting word");
            Log.d("trad3", "word is: " + word);
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view has a parent only if addView in onCreate succeeded.
        if (mFloatingView != null && mFloatingView.getParent() != null) {
            mWindowManager.removeView(mFloatingView);
        }
    }


}
