// Stand-in for Google Mobile Ads (play-services-ads), which no registry here serves.
package com.google.android.gms.ads.initialization;

/** The state of the ad sources after initializing: there are none here. */
public class InitializationStatus {
}
