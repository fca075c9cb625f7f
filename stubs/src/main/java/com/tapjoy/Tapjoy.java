/* Stand-in for the Tapjoy SDK's Tapjoy class (the real SDK is not served by Maven Central). */
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Hashtable;

public class Tapjoy {
    private static final String TAG = "Tapjoy";
    private static final TJPrivacyPolicy privacyPolicy = new TJPrivacyPolicy();

    static boolean connected;
    // The balance lives on Tapjoy's server and grows only through earned currency; this stand-in earns
    // none by itself, so it stays at what was earned: nothing.
    private static int currencyBalance;
    private static TJEarnedCurrencyListener earnedCurrencyListener;

    private Tapjoy() {
    }

    public static void optOutAdvertisingID(Context context, boolean optOut) {
        Log.i(TAG, "optOutAdvertisingID " + optOut);
    }

    public static boolean connect(Context context, String sdkKey, Hashtable<String, ?> connectFlags, TJConnectListener listener) {
        Log.i(TAG, "connect " + sdkKey + " flags=" + connectFlags);
        new Handler(Looper.getMainLooper()).post(() -> {
            connected = true;
            if (listener != null) {
                listener.onConnectSuccess();
            }
        });
        return true;
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }

    // Kept for an earned-currency event; the stand-in never fires it on its own.
    public static void setEarnedCurrencyListener(TJEarnedCurrencyListener listener) {
        earnedCurrencyListener = listener;
    }

    public static void getCurrencyBalance(TJGetCurrencyBalanceListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (connected) {
                listener.onGetCurrencyBalanceResponse("", currencyBalance);
            } else {
                listener.onGetCurrencyBalanceResponseFailure("Tapjoy is not connected");
            }
        });
    }

    public static TJPrivacyPolicy getPrivacyPolicy() {
        return privacyPolicy;
    }
}
