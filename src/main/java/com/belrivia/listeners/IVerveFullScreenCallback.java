/*
 * Callback for a full-screen ad's load, failure, display, reward and close events, keyed by ad ID.
 */
package com.belrivia.listeners;

public interface IVerveFullScreenCallback {
    void onAdReady(String adId);

    void onAdFailedToLoad(String adId);

    void onAdClosed(String adId);

    void onAdShown(String adId);

    void onRewarded(String adId);
}
