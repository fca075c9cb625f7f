/*
 * Serializable callback for ad load success, load failure and closing, keyed by ad ID.
 */
package com.belrivia.listeners;

import java.io.Serializable;

public interface IVerveCallback extends Serializable {
    void onAdReady(String adId);

    void onAdFailedToLoad(String adId);

    void onAdClosed(String adId);
}
