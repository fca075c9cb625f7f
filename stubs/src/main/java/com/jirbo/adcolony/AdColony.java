/* Stand-in for the AdColony 2.x SDK's AdColony class (the old SDK jar is not served by Maven Central). */
package com.jirbo.adcolony;

import android.app.Activity;
import android.util.Log;

public class AdColony {
    private static final String TAG = "AdColony";

    private AdColony() {
    }

    // AdColony is configured by its own configure call, which nothing here makes.
    public static boolean isConfigured() {
        return false;
    }

    public static void resume(Activity activity) {
        Log.i(TAG, "resume");
    }

    public static void pause() {
        Log.i(TAG, "pause");
    }
}
