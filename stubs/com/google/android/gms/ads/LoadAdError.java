// Stand-in for the Mobile Ads SDK's error on loading an ad.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
