/*
 * Shows a preference screen built from R.xml.preferences and pushes each saved change into the
 * running MainActivity through its static instance. The fragment registers as a SharedPreferences
 * listener once its preferences exist and unregisters in onDestroy. In between,
 * onSharedPreferenceChanged applies the transparency, asks for overlay permission when the
 * floating tile is switched on without it, and posts or cancels notification 1337. The
 * transparency seek bar is mirrored to and from a float entry.
 */
package com.jalmevik.wordshelper;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;

/**
 * The settings screen. A change reaches the running MainActivity as soon as it is saved.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replacing into android.R.id.content makes the fragment fill the whole screen with no
        // layout file of its own.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    public static class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            // MainActivity reads the transparency as a float, and a SeekBarPreference keeps an int.
            SeekBarPreference transparency = findPreference(getString(R.string.prefs_transparency));
            // A missing entry reads as 50, and a stored fraction is truncated to the seek bar's
            // int.
            transparency.setValue((int) prefs.getFloat(getString(R.string.prefs_transparency), 50));
            transparency.setOnPreferenceChangeListener((preference, value) -> {
                // The new int is stored as a float under the same key, and that write is what
                // reaches onSharedPreferenceChanged and so MainActivity.
                prefs.edit().putFloat(preference.getKey(), (Integer) value).apply();
                return true;
            });
            prefs.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            MainActivity mainActivity = MainActivity.getmInstanceActivity();
            // Without a running MainActivity the change is saved but applied to nothing.
            if (mainActivity == null) {
                return;
            }
            if (getString(R.string.prefs_transparency).equals(key)) {
                mainActivity.setTransparency(prefs.getFloat(key, 50));
            } else if (getString(R.string.prefs_use_floating_tile).equals(key)) {
                // Only switching the tile on without overlay permission prompts; switching it off
                // needs nothing here.
                if (prefs.getBoolean(key, true) && !Settings.canDrawOverlays(mainActivity)) {
                    mainActivity.checkForPermission();
                }
            } else if (getString(R.string.prefs_display_notification).equals(key)) {
                if (prefs.getBoolean(key, true)) {
                    mainActivity.createNotification();
                } else {
                    NotificationManagerCompat.from(mainActivity).cancel(1337);
                }
            }
        }
    }
}
