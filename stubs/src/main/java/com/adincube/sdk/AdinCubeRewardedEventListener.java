/* Stand-in for the AdinCube SDK's AdinCubeRewardedEventListener (the real SDK is not served by Maven Central). */
package com.adincube.sdk;

public interface AdinCubeRewardedEventListener {
    void onAdFetched();

    void onFetchError(String error);

    void onAdShown();

    void onError(String error);

    void onAdClicked();

    void onAdHidden();

    void onAdCompleted();
}
