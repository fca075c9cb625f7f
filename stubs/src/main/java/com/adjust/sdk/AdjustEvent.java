/* Stand-in for the Adjust SDK's AdjustEvent (the real SDK is an AAR not served as a jar). */
package com.adjust.sdk;

public class AdjustEvent {
    final String eventToken;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }
}
