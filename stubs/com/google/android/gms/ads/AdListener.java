/*
 * Stand-in for the ad listener of the Google Mobile Ads service, which is not served here.
 * It holds only the callback WeekView overrides.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    /** Called when an ad has been loaded; the stand-in AdView never loads one. */
    public void onAdLoaded() {
    }
}
