/* Stand-in for the AppLovin MAX SDK's MaxError (the real SDK is an AAR not served as a jar). */
package com.applovin.mediation;

public interface MaxError {
    int getCode();

    String getMessage();
}
