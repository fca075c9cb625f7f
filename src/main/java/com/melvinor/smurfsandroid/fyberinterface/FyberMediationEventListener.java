/*
 * Declares the callbacks an ad-mediation listener receives. They cover SDK start-up, ad
 * availability per format, request errors, the interstitial and rewarded-video lifecycles, and
 * virtual currency results.
 */
package com.melvinor.smurfsandroid.fyberinterface;

import android.content.Intent;

import com.fyber.ads.AdFormat;
import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;
import com.fyber.requesters.RequestError;

/**
 * Events that FyberMediationInterface passes on to each registered listener.
 */
public interface FyberMediationEventListener {
    void onInitialized();

    void onAdAvailable(AdFormat format, Intent intent);

    void onAdNotAvailable(AdFormat format);

    void onRequestError(RequestError requestError);

    void onInterstitialRequested();

    void onInterstitialRequestError();

    void onInterstitialClickedOn();

    void onInterstitialExplicitlyClosed();

    void onInterstitialError();

    void onInterstitialDismissed();

    void onRewardedVideoPlaybackRequested();

    void onRewardedVideoRequestError();

    void onRewardedVideoPlaybackFinished();

    void onRewardedVideoPlaybackAborted();

    void onRewardedVideoPlaybackError();

    void onVirtualCurrencySuccess(VirtualCurrencyResponse response);

    /**
     * Overload for a currency result given only as a currency id and a coin delta, rather than as
     * a full SDK response.
     */
    void onVirtualCurrencySuccess(String currencyId, int deltaOfCoins);

    void onVirtualCurrencyError(VirtualCurrencyErrorResponse errorResponse);
}
