// Stand-in for the Mobile Ads SDK's ad error.
package com.google.android.gms.ads;

/**
 * Empty, unlike the SDK's AdError, which carries a code and message.
 */
public class AdError {
}
