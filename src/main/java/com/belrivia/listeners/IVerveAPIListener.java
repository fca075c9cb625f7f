/*
 * Callback contract for ad lifecycle events, each reported with the affected ad's ID.
 */
package com.belrivia.listeners;

public interface IVerveAPIListener {
    void onAdReady(String adId);

    void onAdFailed(String adId);

    void onAdShown(String adId);

    void onAdRewarded(String adId);

    void onAdClosed(String adId);

    void onAdClicked(String adId);
}
