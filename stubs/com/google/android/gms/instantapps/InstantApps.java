// Stand-in for Play Instant Apps: with no instant-app host here, the install prompt hands the
// post-install intent to the activity to start.
package com.google.android.gms.instantapps;

import android.app.Activity;
import android.content.Intent;

public class InstantApps {

    public static void showInstallPrompt(Activity activity, Intent postInstallIntent, int requestCode, String referrer) {
        // The referrer is ignored here, unlike Play.
        activity.startActivityForResult(postInstallIntent, requestCode);
    }
}
