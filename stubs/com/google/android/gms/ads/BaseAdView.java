// Stand-in for the Mobile Ads SDK's banner view: with no ad server here, a loaded banner is
// a blank view of its size.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class BaseAdView extends FrameLayout {

    private AdSize adSize;

    public BaseAdView(Context context) {
        super(context);
    }

    /**
     * Ignores the ad unit ID, unlike the SDK.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest adRequest) {
        float density = getResources().getDisplayMetrics().density;
        setLayoutParams(new LayoutParams((int) (adSize.widthDp * density), (int) (adSize.heightDp * density)));
    }
}
