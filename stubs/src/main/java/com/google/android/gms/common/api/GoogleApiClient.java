/* Stand-in for Play services' GoogleApiClient (the real library is an AAR not served as a jar).
   It connects locally: the APIs it is handed to keep their data under the app's files dir. */
package com.google.android.gms.common.api;

import android.content.Context;
import android.util.Log;

public class GoogleApiClient {
    private static final String TAG = "GoogleApiClient";
    private final Context mContext;
    private volatile boolean mConnected;

    GoogleApiClient(Context context) {
        mContext = context.getApplicationContext();
    }

    public void connect() {
        mConnected = true;
        Log.d(TAG, "connected (local)");
    }

    public void disconnect() {
        mConnected = false;
        Log.d(TAG, "disconnected");
    }

    public boolean isConnected() {
        return mConnected;
    }

    public Context getContext() {
        return mContext;
    }

    public static final class Builder {
        private final Context mContext;

        public Builder(Context context) {
            mContext = context;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mContext);
        }
    }
}
