// Stand-in for Google Mobile Ads (play-services-ads), which no registry here serves.
package com.google.android.gms.ads;

public class LoadAdError {
    final int code;
    final String message;

    LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
