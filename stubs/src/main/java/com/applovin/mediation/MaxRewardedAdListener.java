/* Stand-in for the AppLovin MAX SDK's MaxRewardedAdListener (the real SDK is an AAR not served as a jar). */
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener {
    void onUserRewarded(MaxAd ad, MaxReward reward);
}
