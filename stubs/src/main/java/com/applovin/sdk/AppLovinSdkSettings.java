/* Stand-in for the AppLovin MAX SDK's AppLovinSdkSettings (the real SDK is an AAR not served as a jar). */
package com.applovin.sdk;

public class AppLovinSdkSettings {
    String userIdentifier;

    AppLovinSdkSettings() {
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }
}
