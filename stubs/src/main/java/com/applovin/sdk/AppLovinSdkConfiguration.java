/* Stand-in for the AppLovin MAX SDK's AppLovinSdkConfiguration (the real SDK is an AAR not served as a jar). */
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    AppLovinSdkConfiguration() {
    }
}
