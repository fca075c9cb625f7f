/* Stand-in for the Tenjin Android SDK's TenjinSDK (the real SDK is not served as a jar).
   It keeps the API key it is given and logs the connect and each transaction; nothing is sent. */
package com.tenjin.android;

import android.content.Context;
import android.util.Log;

public class TenjinSDK {
    private static final String TAG = "TenjinSDK";
    private static TenjinSDK instance;

    private final Context context;
    private final String apiKey;

    private TenjinSDK(Context context, String apiKey) {
        this.context = context;
        this.apiKey = apiKey;
    }

    public static synchronized TenjinSDK getInstance(Context context, String apiKey) {
        if (instance == null || !instance.apiKey.equals(apiKey)) {
            instance = new TenjinSDK(context, apiKey);
        }
        return instance;
    }

    public void connect() {
        Log.d(TAG, "connect apiKey=" + apiKey + " package=" + context.getPackageName());
    }

    public void transaction(String productId, String currencyCode, int quantity, double unitPrice,
            String purchaseData, String dataSignature) {
        Log.d(TAG, "transaction productId=" + productId + " currency=" + currencyCode + " quantity=" + quantity
                + " unitPrice=" + unitPrice + " purchaseData=" + purchaseData + " signature=" + dataSignature);
    }
}
