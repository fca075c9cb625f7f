/* Stand-in for the Amplitude Android SDK's Amplitude entry point (the real SDK is not served as a jar). */
package com.amplitude.api;

public class Amplitude {
    private static final AmplitudeClient instance = new AmplitudeClient();

    public static AmplitudeClient getInstance() {
        return instance;
    }
}
