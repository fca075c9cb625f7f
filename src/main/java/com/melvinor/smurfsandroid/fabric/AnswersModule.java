/*
 * Collects one analytics event at a time in static state that its synchronized methods share, then
 * writes it to the log. Callers run BeginEvent, then PutCustomAttribute any number of times, then
 * EndEvent; attributes or an EndEvent sent outside that window are warned about and dropped.
 */
package com.melvinor.smurfsandroid.fabric;

import com.cyreria.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one custom event at a time: BeginEvent names it, PutCustomAttribute adds to it and
 * EndEvent logs it and starts over.
 */
public class AnswersModule {
    private static final String TAG = "AnswersModule";

    private static String sEventName;
    private static JSONObject sAttributes;

    public static synchronized void BeginEvent(String eventName) {
        // Calling BeginEvent again before EndEvent replaces the name and drops any attributes
        // collected so far.
        sEventName = eventName;
        sAttributes = new JSONObject();
    }

    public static synchronized void PutCustomAttribute(String key, Object value) {
        if (sAttributes == null) {
            Log.w(TAG, "PutCustomAttribute " + key + " outside an event");
            return;
        }
        try {
            sAttributes.put(key, value);
        } catch (JSONException e) {
            Log.w(TAG, "PutCustomAttribute " + key + ": " + e.getMessage());
        }
    }

    public static synchronized void EndEvent() {
        if (sEventName == null) {
            Log.w(TAG, "EndEvent without BeginEvent");
            return;
        }
        Log.i(TAG, "event " + sEventName + " " + sAttributes);
        // Clearing both fields makes later attributes and EndEvent calls warn until the next
        // BeginEvent.
        sEventName = null;
        sAttributes = null;
    }
}
