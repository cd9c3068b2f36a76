/*
 * Stand-in for the ad request of the Google Mobile Ads service, which is not served here.
 * It holds only the members WeekView calls.
 */
package com.google.android.gms.ads;

public class AdRequest {

    /** Test device ID that stands for any emulator. */
    public static final String DEVICE_ID_EMULATOR = "EMULATOR";

    private AdRequest() {
    }

    public static class Builder {

        /** Test devices only matter to the ad service, which is not reachable here. */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
