/* Stand-in for the Amplitude Android SDK's Identify (the real SDK is not served as a jar). */
package com.amplitude.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Identify {
    final JSONObject properties = new JSONObject();

    public Identify set(String property, int value) {
        try {
            properties.put(property, value);
        } catch (JSONException e) {
            // a null property name; nothing to keep
        }
        return this;
    }
}
