/* Stand-in for the Amplitude Android SDK's AmplitudeClient (the real SDK is not served as a jar).
   It keeps the settings and user properties it is given and logs each event; nothing is sent. */
package com.amplitude.api;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AmplitudeClient {
    private static final String TAG = "Amplitude";

    private String apiKey;
    private String userId;
    private boolean trackSessionEvents;
    private boolean useAdvertisingId;
    private long minTimeBetweenSessionsMillis;
    private boolean foregroundTracking;
    private final JSONObject userProperties = new JSONObject();

    public synchronized AmplitudeClient initialize(Context context, String apiKey) {
        this.apiKey = apiKey;
        Log.d(TAG, "initialize apiKey=" + apiKey);
        return this;
    }

    public synchronized AmplitudeClient trackSessionEvents(boolean trackSessionEvents) {
        this.trackSessionEvents = trackSessionEvents;
        Log.d(TAG, "trackSessionEvents " + trackSessionEvents);
        return this;
    }

    public synchronized AmplitudeClient useAdvertisingIdForDeviceId() {
        useAdvertisingId = true;
        Log.d(TAG, "useAdvertisingIdForDeviceId");
        return this;
    }

    public synchronized AmplitudeClient setUserId(String userId) {
        this.userId = userId;
        Log.d(TAG, "setUserId " + userId);
        return this;
    }

    public synchronized AmplitudeClient setMinTimeBetweenSessionsMillis(long millis) {
        minTimeBetweenSessionsMillis = millis;
        Log.d(TAG, "setMinTimeBetweenSessionsMillis " + millis);
        return this;
    }

    /**
     * The Application is ignored here; the real client registers activity lifecycle callbacks on
     * it to track foreground sessions.
     */
    public synchronized AmplitudeClient enableForegroundTracking(Application application) {
        foregroundTracking = true;
        Log.d(TAG, "enableForegroundTracking");
        return this;
    }

    public synchronized void setUserProperties(JSONObject properties) {
        merge(properties);
        Log.d(TAG, "setUserProperties " + properties + " -> " + userProperties);
    }

    /**
     * Copies the properties straight into the local user properties; the real client queues an
     * identify event to send instead.
     */
    public synchronized void identify(Identify identify, boolean outOfSession) {
        merge(identify.properties);
        Log.d(TAG, "identify " + identify.properties + " outOfSession=" + outOfSession + " -> " + userProperties);
    }

    public synchronized void logEvent(String eventType, JSONObject eventProperties) {
        if (apiKey == null) {
            Log.w(TAG, "logEvent " + eventType + " before initialize, dropped");
            return;
        }
        Log.d(TAG, "logEvent " + eventType + " userId=" + userId + " properties=" + eventProperties
                + " userProperties=" + userProperties);
    }

    private void merge(JSONObject properties) {
        if (properties == null) {
            return;
        }
        Iterator<String> keys = properties.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                userProperties.put(key, properties.get(key));
            } catch (JSONException e) {
                // key listed by keys() is always present
            }
        }
    }
}
