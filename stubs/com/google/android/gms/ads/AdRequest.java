// Stand-in for the Mobile Ads SDK's ad request: no ad server is reached here.
package com.google.android.gms.ads;

public class AdRequest {

    /**
     * Only build() here.
     */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
