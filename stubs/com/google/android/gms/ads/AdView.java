// Stand-in for the Mobile Ads SDK's banner view.
package com.google.android.gms.ads;

import android.content.Context;

public class AdView extends BaseAdView {

    public AdView(Context context) {
        super(context);
    }
}
