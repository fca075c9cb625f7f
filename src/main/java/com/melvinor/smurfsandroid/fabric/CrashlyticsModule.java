/*
 * Records crash-report context in static fields and writes each value to the debug log as it is
 * stored. Typed custom keys all go into one shared map through a single synchronized setter. Each
 * of the three user details overwrites its own field.
 */
package com.melvinor.smurfsandroid.fabric;

import com.cyreria.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the custom keys and the user details that the game reports for crash reports, and logs
 * each one as it is set.
 */
public class CrashlyticsModule {
    private static final String TAG = "CrashlyticsModule";

    /**
     * Keyed by name, so setting an existing key again replaces its earlier value, whatever the
     * type. Ints, floats, doubles and booleans are boxed on the way in.
     */
    private static final Map<String, Object> sKeys = new HashMap<String, Object>();
    private static String sUserEmail;
    private static String sUserName;
    private static String sUserIdentifier;

    private static synchronized void setKey(String key, Object value) {
        sKeys.put(key, value);
        Log.d(TAG, "key " + key + " = " + value);
    }

    public static void setString(String key, String value) {
        setKey(key, value);
    }

    public static void setInt(String key, int value) {
        setKey(key, value);
    }

    public static void setFloat(String key, float value) {
        setKey(key, value);
    }

    public static void setDouble(String key, double value) {
        setKey(key, value);
    }

    public static void setBool(String key, boolean value) {
        setKey(key, value);
    }

    public static void setUserEmail(String value) {
        sUserEmail = value;
        Log.d(TAG, "user email = " + value);
    }

    public static void setUserName(String value) {
        sUserName = value;
        Log.d(TAG, "user name = " + value);
    }

    public static void setUserIdentifier(String value) {
        sUserIdentifier = value;
        Log.d(TAG, "user identifier = " + value);
    }
}
