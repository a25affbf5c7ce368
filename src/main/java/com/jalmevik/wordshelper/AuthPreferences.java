/*
 * Stores a single boolean in the private "auth" SharedPreferences file. setRemoveAdsToken writes
 * it with apply, which saves in the background, and getRemoveAdsToken reads it back, giving false
 * until something is written.
 */
package com.jalmevik.wordshelper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the remove-ads flag that BillingClass sets from what the store reports.
 */
class AuthPreferences {

    private static final String KEY_REMOVE_ADS = "remove_ads_token";
    private final SharedPreferences prefs;

    AuthPreferences(Context context) {
        prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE);
    }

    void setRemoveAdsToken(boolean removeAds) {
        prefs.edit().putBoolean(KEY_REMOVE_ADS, removeAds).apply();
    }

    boolean getRemoveAdsToken() {
        return prefs.getBoolean(KEY_REMOVE_ADS, false);
    }
}
