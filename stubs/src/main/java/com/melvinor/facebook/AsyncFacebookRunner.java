/* Stand-in for AsyncFacebookRunner of the old Facebook API that the game keeps under com.melvinor.facebook
   (that package's source is not part of the project). It cannot reach Facebook: every request fails. */
package com.melvinor.facebook;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
    private static final String TAG = "AsyncFacebookRunner";

    private final Facebook facebook;

    public interface RequestListener {
        void onComplete(String response, Object state);
        void onIOException(IOException e, Object state);
        void onFileNotFoundException(FileNotFoundException e, Object state);
        void onMalformedURLException(MalformedURLException e, Object state);
        void onFacebookError(FacebookError e, Object state);
    }

    public AsyncFacebookRunner(Facebook facebook) {
        this.facebook = facebook;
    }

    public void request(String graphPath, RequestListener listener) {
        request(graphPath, new Bundle(), "GET", listener, null);
    }

    public void request(final String graphPath, Bundle parameters, final String httpMethod,
            final RequestListener listener, final Object state) {
        Log.d(TAG, "request " + httpMethod + " " + graphPath + " " + parameters.getString("method", "")
                + ": service unreachable");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onIOException(new IOException("Facebook service is unreachable from this build ("
                        + httpMethod + " " + graphPath + ")"), state);
            }
        });
    }

    public void logout(Context context, final RequestListener listener) {
        facebook.setAccessToken(null);
        facebook.setAccessExpires(0);
        Log.d(TAG, "logout: token cleared");
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    listener.onComplete("", null);
                }
            });
        }
    }
}
