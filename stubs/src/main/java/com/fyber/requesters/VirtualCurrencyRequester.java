/* Stand-in for the Fyber SDK's VirtualCurrencyRequester (the real SDK is not served by Maven Central). */
package com.fyber.requesters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fyber.currency.VirtualCurrencyResponse;

public class VirtualCurrencyRequester {
    private final VirtualCurrencyCallback callback;
    private String currencyId;

    private VirtualCurrencyRequester(VirtualCurrencyCallback callback) {
        this.callback = callback;
    }

    public static VirtualCurrencyRequester create(VirtualCurrencyCallback callback) {
        return new VirtualCurrencyRequester(callback);
    }

    public VirtualCurrencyRequester forCurrencyId(String currencyId) {
        this.currencyId = currencyId;
        return this;
    }

    // Coins are earned on Fyber's server through completed offers and videos; none are earned here, so the
    // delta since the last request is 0 and there is no transaction.
    public void request(Context context) {
        Log.i("VirtualCurrencyRequester", "request currencyId=" + currencyId);
        final String id = currencyId;
        VirtualCurrencyResponse response = new VirtualCurrencyResponse() {
            @Override
            public double getDeltaOfCoins() {
                return 0;
            }

            @Override
            public String getCurrencyName() {
                return id;
            }

            @Override
            public String getLatestTransactionId() {
                return null;
            }

            @Override
            public String getCurrencyId() {
                return id;
            }
        };
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(response));
    }
}
