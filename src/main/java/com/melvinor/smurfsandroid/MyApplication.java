/*
 * Starts the Adjust SDK in production mode when the process starts. It tags later Adjust events
 * with the device's Android ID as a game user ID. It then reports a session-start event on every
 * launch and a first-open event whenever no stored flag says one was already sent. That flag lives
 * in a private SharedPreferences file, so clearing app data makes the first-open event fire again.
 */
package com.melvinor.smurfsandroid;

import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.multidex.MultiDexApplication;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;

public class MyApplication extends MultiDexApplication {
    private static final String ADJUST_APP_TOKEN = "YOUR_ADJUST_APP_TOKEN";
    private static final String ADJUST_EVENT_SESSION_START = "YOUR_SESSION_START_EVENT_TOKEN";
    private static final String ADJUST_EVENT_FIRST_OPEN = "YOUR_FIRST_OPEN_EVENT_TOKEN";
    private static final String PREFS_NAME = "adjust_custom_events";
    private static final String KEY_FIRST_OPEN_SENT = "first_open_sent";
    private static final String ADJUST_GAME_USER_ID_KEY = "game_user_id";

    @Override
    public void onCreate() {
        super.onCreate();

        String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;

        AdjustConfig config = new AdjustConfig(this, ADJUST_APP_TOKEN, environment);
        Adjust.initSdk(config);

        String adjustGameUserId = getAdjustGameUserId();
        // getAdjustGameUserId turns a null Android ID into an empty string, so an empty value
        // skips both global parameters.
        if (adjustGameUserId != null && !adjustGameUserId.isEmpty()) {
            Adjust.addGlobalCallbackParameter(ADJUST_GAME_USER_ID_KEY, adjustGameUserId);
            Adjust.addGlobalPartnerParameter(ADJUST_GAME_USER_ID_KEY, adjustGameUserId);
        }

        // Runs after the global parameters are added, so both events carry the user ID.
        trackAdjustSessionStart();
        trackAdjustFirstOpenIfNeeded();
    }

    private void trackAdjustSessionStart() {
        Adjust.trackEvent(new AdjustEvent(ADJUST_EVENT_SESSION_START));
    }

    private void trackAdjustFirstOpenIfNeeded() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs.getBoolean(KEY_FIRST_OPEN_SENT, false)) {
            return;
        }

        Adjust.trackEvent(new AdjustEvent(ADJUST_EVENT_FIRST_OPEN));
        // The flag is written only after the event is handed to Adjust, and apply() persists it
        // asynchronously.
        prefs.edit().putBoolean(KEY_FIRST_OPEN_SENT, true).apply();
    }

    private String getAdjustGameUserId() {
        String androidId = Settings.Secure.getString(
                getContentResolver(),
                Settings.Secure.ANDROID_ID);

        return androidId != null ? androidId : "";
    }
}
