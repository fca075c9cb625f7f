/* Stand-in for the Facebook class of the old Facebook API that the game keeps under com.melvinor.facebook
   (that package's source is not part of the project). There is one local user: authorize completes a local
   session (a token and an expiry made here), and the feed and stream.publish dialogs post as that user. */
package com.melvinor.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public class Facebook {
    private static final String TAG = "Facebook";
    static final String LOCAL_USER_ID = "local-user";
    private static final long SESSION_SECONDS = 60L * 24 * 60 * 60;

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
        Log.d(TAG, "authorize appId=" + appId + ": local session for " + LOCAL_USER_ID);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                setAccessToken("local-" + UUID.randomUUID());
                setAccessExpires(System.currentTimeMillis() + SESSION_SECONDS * 1000);
                Bundle values = new Bundle();
                values.putString("access_token", accessToken);
                values.putString("expires_in", String.valueOf(SESSION_SECONDS));
                listener.onComplete(values);
            }
        });
    }

    public void dialog(Context context, final String action, final Bundle parameters, final DialogListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (!action.equals("feed") && !action.equals("stream.publish")) {
                    listener.onError(new DialogError("Facebook dialog '" + action + "' is not available"));
                    return;
                }
                Bundle values = new Bundle();
                values.putString("post_id", LOCAL_USER_ID + "_" + UUID.randomUUID());
                Log.d(TAG, "dialog " + action + " posted " + values.getString("post_id") + ": " + parameters);
                listener.onComplete(values);
            }
        });
    }
}
