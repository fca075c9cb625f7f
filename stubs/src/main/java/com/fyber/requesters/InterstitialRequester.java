/* Stand-in for the Fyber SDK's InterstitialRequester (the real SDK is not served by Maven Central). */
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fyber.ads.AdFormat;

public class InterstitialRequester {
    private final RequestCallback callback;

    private InterstitialRequester(RequestCallback callback) {
        this.callback = callback;
    }

    public static InterstitialRequester create(RequestCallback callback) {
        return new InterstitialRequester(callback);
    }

    // Answers with the Intent the caller starts for a result; the host's onActivityResult gets the outcome.
    public void request(Context context) {
        Log.i("InterstitialRequester", "request");
        Intent intent = new Intent("com.fyber.ads.SHOW_INTERSTITIAL");
        intent.putExtra("AD_FORMAT", AdFormat.INTERSTITIAL.name());
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdAvailable(intent));
    }
}
