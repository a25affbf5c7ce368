// Stand-in for Splunk Mint (crash reporting), which no registry here serves: it writes to the log.
package com.splunk.mint;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class Mint {
    private static final String TAG = "Mint";

    public static void initAndStartSession(Application application, String apiKey) {
        Log.i(TAG, "session started");
    }

    public static void closeSession(Context context) {
        Log.i(TAG, "session closed");
    }

    public static void logException(Exception exception) {
        Log.e(TAG, "exception", exception);
    }
}
