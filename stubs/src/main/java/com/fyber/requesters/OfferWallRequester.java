/* Stand-in for the Fyber SDK's OfferWallRequester (the real SDK is not served by Maven Central). */
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fyber.ads.AdFormat;

public class OfferWallRequester {
    private final RequestCallback callback;
    private boolean closeOnRedirect;

    private OfferWallRequester(RequestCallback callback) {
        this.callback = callback;
    }

    public static OfferWallRequester create(RequestCallback callback) {
        return new OfferWallRequester(callback);
    }

    public OfferWallRequester closeOnRedirect(boolean closeOnRedirect) {
        this.closeOnRedirect = closeOnRedirect;
        return this;
    }

    // Answers with the Intent the caller starts for a result; the host's onActivityResult gets the outcome.
    public void request(Context context) {
        Log.i("OfferWallRequester", "request");
        Intent intent = new Intent("com.fyber.ads.SHOW_OFFER_WALL");
        intent.putExtra("AD_FORMAT", AdFormat.OFFER_WALL.name());
        intent.putExtra("CLOSE_ON_REDIRECT", closeOnRedirect);
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdAvailable(intent));
    }
}
