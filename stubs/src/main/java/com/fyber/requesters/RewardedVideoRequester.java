/* Stand-in for the Fyber SDK's RewardedVideoRequester (the real SDK is not served by Maven Central). */
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fyber.ads.AdFormat;

public class RewardedVideoRequester {
    private final RequestCallback callback;
    // The real SDK queries this after its video activity closes finished; that activity is not part of
    // this stand-in, so the result comes back only through the host's onActivityResult.
    private VirtualCurrencyRequester virtualCurrencyRequester;

    private RewardedVideoRequester(RequestCallback callback) {
        this.callback = callback;
    }

    public static RewardedVideoRequester create(RequestCallback callback) {
        return new RewardedVideoRequester(callback);
    }

    public RewardedVideoRequester withVirtualCurrencyRequester(VirtualCurrencyRequester requester) {
        virtualCurrencyRequester = requester;
        return this;
    }

    // Answers with the Intent the caller starts for a result; the host's onActivityResult gets the outcome.
    public void request(Context context) {
        Log.i("RewardedVideoRequester", "request");
        Intent intent = new Intent("com.fyber.ads.SHOW_REWARDED_VIDEO");
        intent.putExtra("AD_FORMAT", AdFormat.REWARDED_VIDEO.name());
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdAvailable(intent));
    }
}
