// Stand-in for the Mobile Ads SDK's entry point: it keeps the request configuration and
// reports itself initialised, as no ad server is reached here.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private static RequestConfiguration requestConfiguration = new RequestConfiguration(-1);

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Calls the listener at once; the SDK reports later, after setup.
        listener.onInitializationComplete(new InitializationStatus());
    }

    public interface OnInitializationCompleteListener {
        void onInitializationComplete(InitializationStatus initializationStatus);
    }

    public static class InitializationStatus {
    }

    public static class RequestConfiguration {

        /** The child-directed treatment tag: -1 unspecified, 0 false, 1 true. */
        final int childDirectedTag;

        RequestConfiguration(int childDirectedTag) {
            this.childDirectedTag = childDirectedTag;
        }

        public Builder toBuilder() {
            return new Builder().setTagForChildDirectedTreatment(childDirectedTag);
        }

        public static class Builder {

            private int childDirectedTag;

            /** Sets the child-directed treatment tag. */
            public Builder setTagForChildDirectedTreatment(int childDirectedTag) {
                this.childDirectedTag = childDirectedTag;
                return this;
            }

            public RequestConfiguration build() {
                return new RequestConfiguration(childDirectedTag);
            }
        }
    }
}
