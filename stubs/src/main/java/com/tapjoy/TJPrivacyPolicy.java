/* Stand-in for the Tapjoy SDK's TJPrivacyPolicy (the real SDK is not served by Maven Central). */
package com.tapjoy;

import android.util.Log;

public class TJPrivacyPolicy {
    private static final String TAG = "TJPrivacyPolicy";

    TJPrivacyPolicy() {
    }

    public void setSubjectToGDPR(TJStatus status) {
        Log.i(TAG, "subjectToGDPR=" + status);
    }

    public void setUserConsent(TJStatus status) {
        Log.i(TAG, "userConsent=" + status);
    }

    public void setUSPrivacy(String privacy) {
        Log.i(TAG, "usPrivacy=" + privacy);
    }
}
