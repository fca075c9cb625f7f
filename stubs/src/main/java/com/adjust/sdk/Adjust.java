/* Stand-in for the Adjust SDK's Adjust entry point (the real SDK is an AAR not served as a jar).
   It keeps the config and global parameters it is given and logs every tracked event; nothing is sent. */
package com.adjust.sdk;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Adjust {
    private static final String TAG = "Adjust";

    private static AdjustConfig config;
    private static final Map<String, String> callbackParameters = new LinkedHashMap<>();
    private static final Map<String, String> partnerParameters = new LinkedHashMap<>();

    public static synchronized void initSdk(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.d(TAG, "initSdk appToken=" + adjustConfig.appToken + " environment=" + adjustConfig.environment);
    }

    public static synchronized void addGlobalCallbackParameter(String key, String value) {
        callbackParameters.put(key, value);
        Log.d(TAG, "addGlobalCallbackParameter " + key + "=" + value);
    }

    public static synchronized void addGlobalPartnerParameter(String key, String value) {
        partnerParameters.put(key, value);
        Log.d(TAG, "addGlobalPartnerParameter " + key + "=" + value);
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        if (config == null) {
            Log.w(TAG, "trackEvent " + event.eventToken + " before initSdk, dropped");
            return;
        }
        Log.d(TAG, "trackEvent " + event.eventToken + " callbackParameters=" + callbackParameters
                + " partnerParameters=" + partnerParameters);
    }
}
