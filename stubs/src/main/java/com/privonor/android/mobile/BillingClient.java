/* Stand-in for the Privonor mobile billing client's BillingClient (the real library is not served as a jar).
   It answers unpaid: a launched billing flow always ends cancelled through the purchases listener. */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class BillingClient {
    private static final String TAG = "PrivonorBilling";

    private final Config config;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connecting;
    private boolean ready;

    private BillingClient(Config config, PurchasesUpdatedListener listener) {
        this.config = config;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        Log.i(TAG, "startConnection");
        connecting = true;
        mainHandler.post(() -> {
            if (!connecting) {
                return;
            }
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResult.OK, "Setup finished"));
        });
    }

    public void endConnection() {
        Log.i(TAG, "endConnection");
        connecting = false;
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult launchBillingFlow(Activity activity, String paymentToken, String developerPayload) {
        if (!ready) {
            return new BillingResult(BillingResult.SERVICE_DISCONNECTED, "Client is not connected");
        }
        Log.i(TAG, "launchBillingFlow token=" + paymentToken + ": no payment is made, the flow ends cancelled");
        mainHandler.post(() -> listener.onPurchasesUpdated(
                new BillingResult(BillingResult.USER_CANCELED, "User cancelled the payment"), null));
        return new BillingResult(BillingResult.OK, "Billing flow launched");
    }

    public static class Builder {
        private Config config;
        private PurchasesUpdatedListener listener;

        public Builder setConfig(Config config) {
            this.config = config;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(config, listener);
        }
    }
}
