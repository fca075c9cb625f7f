/* Stand-in for the Fyber SDK's InterstitialAdCloseReason (the real SDK is not served by Maven Central). */
package com.fyber.ads.interstitials;

public enum InterstitialAdCloseReason {
    ReasonUserClickedOnAd,
    ReasonUserClosedAd,
    ReasonError
}
