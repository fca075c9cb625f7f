/* Stand-in for the Tapjoy SDK's TJPlacement (the real SDK is not served by Maven Central). */
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class TJPlacement {
    private static final String TAG = "TJPlacement";

    private final String name;
    private final TJPlacementListener listener;
    private boolean contentReady;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public void requestContent() {
        Log.i(TAG, "requestContent " + name);
        new Handler(Looper.getMainLooper()).post(() -> {
            contentReady = true;
            if (listener != null) {
                listener.onRequestSuccess(this);
                listener.onContentReady(this);
            }
        });
    }

    public boolean isContentReady() {
        return contentReady;
    }

    public void showContent() {
        Log.i(TAG, "showContent " + name);
        contentReady = false;
        // Nothing is displayed here: show and dismiss are reported together at once, unlike
        // Tapjoy, where dismiss waits for the user to close the content.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onContentShow(this);
                listener.onContentDismiss(this);
            }
        });
    }
}
