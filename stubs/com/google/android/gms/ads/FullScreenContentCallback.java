// Stand-in for the Mobile Ads SDK's full-screen ad callback: b() when the ad shows,
// e() when it is closed.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void b() {
    }

    public void e() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
