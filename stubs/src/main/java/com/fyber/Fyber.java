/* Stand-in for the Fyber SDK's Fyber class (the real SDK is not served by Maven Central). */
package com.fyber;

import android.app.Activity;
import android.util.Log;

public class Fyber {
    private static final String TAG = "Fyber";

    public static final String RELEASE_VERSION_STRING = "stand-in";

    private final String appId;
    private String securityToken;

    private Fyber(String appId) {
        this.appId = appId;
    }

    public static Fyber with(String appId, Activity activity) {
        return new Fyber(appId);
    }

    public Fyber withSecurityToken(String securityToken) {
        this.securityToken = securityToken;
        return this;
    }

    /**
     * Only logs here and returns Settings whose setters only log; the real start initializes the
     * SDK.
     */
    public Settings start() {
        Log.i(TAG, "start appId=" + appId + (securityToken != null ? " with security token" : ""));
        return new Settings();
    }

    public static class Settings {
        private Settings() {
        }

        public void notifyUserOnCompletion(boolean notify) {
            Log.i(TAG, "notifyUserOnCompletion " + notify);
        }

        public void notifyUserOnReward(boolean notify) {
            Log.i(TAG, "notifyUserOnReward " + notify);
        }
    }
}
