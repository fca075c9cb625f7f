/* Stand-in for the Facebook class of the old Facebook API that the game keeps under com.melvinor.facebook
   (that package's source is not part of the project). It cannot reach Facebook: logins and dialogs fail. */
package com.melvinor.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Facebook {
    private static final String TAG = "Facebook";

    private final String appId;
    private volatile String accessToken;
    private volatile long accessExpires;

    public interface DialogListener {
        void onComplete(Bundle values);
        void onFacebookError(FacebookError e);
        void onError(DialogError e);
        void onCancel();
    }

    public Facebook(String appId) {
        this.appId = appId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    // An expiry of 0 means the token was given without one.
    public boolean isSessionValid() {
        String token = accessToken;
        long expires = accessExpires;
        return token != null && !token.isEmpty() && (expires == 0 || System.currentTimeMillis() < expires);
    }

    public void authorize(Activity activity, String[] permissions, int activityCode, final DialogListener listener) {
        Log.d(TAG, "authorize appId=" + appId + ": login is unavailable in this build");
        fail(listener, "Facebook login is unavailable: the service cannot be reached from this build");
    }

    public void dialog(Context context, String action, Bundle parameters, final DialogListener listener) {
        Log.d(TAG, "dialog " + action + ": unavailable in this build");
        fail(listener, "Facebook dialog '" + action + "' is unavailable: the service cannot be reached from this build");
    }

    private void fail(final DialogListener listener, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onError(new DialogError(message));
            }
        });
    }
}
