/* Stand-in for Play services' GoogleSignIn (the real library is an AAR not served as a jar).
   There is one local player account on the device; it is signed in until the player signs out. */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public final class GoogleSignIn {
    static final String LOCAL_ID = "local-player";
    static final String LOCAL_NAME = "Local player";
    private static final String PREFS = "google_sign_in_local";
    private static final String KEY_SIGNED_OUT = "signed_out";

    // Auth.GoogleSignInApi.getSignInResultFromIntent gets no context; it records the sign-in with this one.
    static Context sAppContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        sAppContext = activity.getApplicationContext();
        return new GoogleSignInClient(activity);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        if (prefs(context).getBoolean(KEY_SIGNED_OUT, false)) {
            return null;
        }
        return new GoogleSignInAccount(LOCAL_ID, LOCAL_NAME);
    }

    static void setSignedIn(Context context, boolean signedIn) {
        prefs(context).edit().putBoolean(KEY_SIGNED_OUT, !signedIn).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
