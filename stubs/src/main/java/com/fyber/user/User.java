/* Stand-in for the Fyber SDK's User (the real SDK is not served by Maven Central). */
package com.fyber.user;

import android.content.Context;
import android.util.Log;

public class User {
    private User() {
    }

    public static void setGdprConsent(boolean consent, Context context) {
        Log.i("User", "setGdprConsent " + consent);
    }
}
