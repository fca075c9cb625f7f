/* Stand-in for the AppLovin MAX SDK's MaxAd (the real SDK is an AAR not served as a jar). */
package com.applovin.mediation;

public interface MaxAd {
}
