/*
 * Callbacks an ad-network adapter sends back to the game for interstitials, the offer wall,
 * virtual-currency rewards and rewarded videos, plus onInitialized, which AdNetworkBase sends on
 * each resume. The adapters shown pass onOfferWallDismissed 0 after a real dismissal and 1 when no
 * content was ready.
 */
package com.melvinor.smurfsandroid.adnetwork;

public interface AdNetworkEventListener {
	void onInterstitialReady();
	void onInterstitialShown();
	void onInterstitialLoadFailed(int errorCode);
	void onInterstitialDismissed();
	void onAdAvailable(int ofw_status);
	void onAdNotAvailable(int ofw_status);
	void onRequestError(String str);
	void onOfferWallStarted();
	void onOfferWallDismissed(int ofw_status);
	void onVirtualCurrencyResponseOfferWall(String str,String str2,int request_id);
	void onVirtualCurrencySuccessEvent(String str,String str2,int request_id);
	void onVirtualCurrencyErrorEvent(String str,String str2);
	void onVirtualCurrencyFailWithErrorOfferWall(String str,String str2);

	void onRewardedVideoRequestError();
	void onRewardedVideoPlaybackRequested();
	void onRewardedVideoPlaybackFinished();
	void onRewardedVideoPlaybackError();
	void onRewardedVideoPlaybackAborted();
	void onInitialized();
	
}
