// Stand-in for the User Messaging Platform's consent information: with no consent server here,
// an update succeeds and finds no consent required.
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation {

    /** Consent status: unknown. */
    static final int UNKNOWN = 0;
    /** Consent status: not required. */
    static final int NOT_REQUIRED = 1;

    private int consentStatus = UNKNOWN;

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        consentStatus = NOT_REQUIRED;
        onSuccess.onConsentInfoUpdateSuccess();
    }

    /** The consent status. */
    public int a() {
        return consentStatus;
    }

    /** Whether ads may be requested. */
    public boolean c() {
        return consentStatus == NOT_REQUIRED;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(UserMessagingPlatform.FormError error);
    }
}
