/*
 * Shows AppNext rewarded video through the shared rewarded-ad interface. The constructor requires
 * the enable flag, a placement id and a configured shared CommonAppNext. It then creates one
 * RewardedVideo, attaches callbacks that track load results, clicks, closes and video completion,
 * and starts the first load. m_isReady and m_isStateKnown record the outcome of the last load:
 * fetchAd loads only when no ad is ready, and networkIsConnected retries only after a load has
 * finished without an ad. showRewardedAd clears the ready flag on the caller's thread and shows
 * the ad on the UI thread.
 */
package com.sysafen.thirdparty.rewarded;

import android.app.Activity;

import com.appnext.ads.fullscreen.RewardedVideo;
import com.appnext.core.callbacks.OnAdClicked;
import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdError;
import com.appnext.core.callbacks.OnAdLoaded;
import com.appnext.core.callbacks.OnAdOpened;
import com.appnext.core.callbacks.OnVideoEnded;
import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;
import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardCallback;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardType;
import com.sysafen.thirdparty.common.CommonAppNext;

public class RewardedAppNext extends RewardedAdSdk {

	boolean m_isConfigured;
    /**
     * False while a load is in flight, and set true by either the loaded or the error callback;
     * networkIsConnected checks it so that it never starts a load while one is pending.
     */
    private boolean m_isStateKnown;
    boolean m_isReady;
	boolean m_initialized;
	boolean m_isShowing;
	/**
	 * Null until the first show; the click callback reports this value.
	 */
	Placement m_shownPlacement;

	private String placementId = getStringMetadata("fgl.appnext.rewarded.placement_id");
	private RewardedVideo rewardedAd;

	public RewardedAppNext() {
		if (!getBooleanMetadata("fgl.appnext.rewarded_enable") || placementId == null || CommonAppNext.getInstance() == null || !CommonAppNext.getInstance().isConfigured()) {
			logDebug("interstitials not configured");
			return;
		}

		try {
			rewardedAd = new RewardedVideo(Enhance.getForegroundActivity(), placementId);

			rewardedAd.setOnAdClickedCallback(new OnAdClicked() {
				@Override
				public void adClicked() {
					logDebug("adClicked");
					onRewardedAdClicked(m_shownPlacement);
					// showRewardedAd cleared m_isReady before showing, so after a show this call
					// starts a new load.
					fetchAd(); // we are ready for a new online ad
				}
			});

			rewardedAd.setOnAdClosedCallback(new OnAdClosed() {
				@Override
				public void onAdClosed() {
					logDebug("onAdClosed");
					onRewardedAdCompleted();
					// Starts a load unless an ad has loaded since the show; fetchAd checks only
					// m_isReady.
					fetchAd(); // we are ready for a new online ad
				}
			});

			rewardedAd.setOnAdErrorCallback(new OnAdError() {
				@Override
				public void adError(String error) {
					logDebug("adError [msg: " + error + "]");
					m_isReady = false;
                    m_isStateKnown = true;
					// Marks the state as known with no ad, which lets networkIsConnected retry
					// later.
					onRewardedAdUnavailable(Placement.ANY);
				}
			});

			rewardedAd.setOnAdLoadedCallback(new OnAdLoaded() {
				@Override
				public void adLoaded(String s) {
					logDebug("adLoaded: " + s);
					m_isReady = true;
                    m_isStateKnown = true;
					onRewardedAdReady(Placement.ANY);
				}
			});

			rewardedAd.setOnAdOpenedCallback(new OnAdOpened() {
				@Override
				public void adOpened() {
					logDebug("adOpened");
				}
			});

			rewardedAd.setOnVideoEndedCallback(new OnVideoEnded() {
				@Override
				public void videoEnded() {
					logDebug("videoEnded");
					// The reward is reported when the video ends, separately from the close,
					// always as 0 of type ITEM.
					onRewardedAdGranted(0, RewardType.ITEM);
				}
			});

			fetchAd();

			logDebug("configured");
			m_isConfigured = true;
		} catch (Exception e) {
			logDebug("exception configuring AppNext: " + e.toString());
			e.printStackTrace();
		} catch (Error e) {
			logDebug("error configuring AppNext: " + e.toString());
			e.printStackTrace();
		}
	}

	private void fetchAd() {
		// Does nothing if the video object was never created or an ad is already loaded. Otherwise
		// it clears m_isStateKnown until a load or error callback arrives.
		if (rewardedAd != null && !m_isReady) {
			onRewardedAdLoading();
			m_isStateKnown = false;
			rewardedAd.loadAd();
		}
	}

    @Override
    public String getSdkName() {
        return CommonAppNext.SDK_NAME;
    }

    @Override
    public String getSdkVersion() {
        return CommonAppNext.SDK_VERSION;
    }

    @Override
    public String getSdkId() {
        return CommonAppNext.SDK_ID;
    }

    @Override
    public void showRewardedAd(RewardCallback callbacks, final Placement placement) {
		initCallbacks(callbacks, placement);

		if (m_isConfigured) {
			try {
				final Activity adActivity = Enhance.getForegroundActivity();
				if (adActivity != null && m_isReady) {
                    logDebug("rewarded: show");
					m_shownPlacement = placement;
                    // Cleared before the show is posted, so a second call made before the UI
                    // thread runs fails instead of showing the same ad twice.
                    m_isReady = false;
					adActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								m_isShowing = true;
                                onRewardedAdShowing(placement);
                                // Reports the ad as unavailable at once, since the shown ad is
                                // used up and no new load starts until a click or close.
                                onRewardedAdUnavailable(Placement.ANY);
								rewardedAd.showAd();
							} catch (Exception e) {
								// A throw from showAd is only logged here; unlike the outer
								// catches, it sends no failed-show callback.
								logError("exception in AppNext: " + e.toString(), e);
							} catch (Error e) {
								logError("error in AppNext: " + e.toString(), e);
							}
						}
					});
				} else {
					logDebug("no rewarded ad is currently available");
					onRewardedAdFailedToShow(placement);
				}
			} catch (Exception e) {
				logError("exception showing AppNext rewarded ad: " + e.toString(), e);
				onRewardedAdFailedToShow(placement);
			} catch (Error e) {
				logError("error showing AppNext rewarded ad: " + e.toString(), e);
				onRewardedAdFailedToShow(placement);
			}
		} else {
			logDebug("not configured");
			onRewardedAdFailedToShow(placement);
		}
	}

	@Override
	public void forceHide() {
	}

	@Override
	public void networkIsConnected() {
		// Example: after adError, known is true and ready is false, so a reload starts; during a
		// load, known is false, so nothing happens; after adLoaded, ready is true, so nothing
		// happens.
		if (m_isConfigured && m_isStateKnown && !m_isReady) {
			logDebug("networkIsConnected: load rewarded ad");
			fetchAd();
		}
	}

	@Override
	public boolean isAvailable(Placement placement) {
		// The placement argument is ignored; the result is true only when the class is configured
		// and an ad has loaded.
		try {
			if (m_isConfigured && m_isReady) {
				return true;
			}
		} catch (Exception e) {
		} catch (Error e) {
		}

		return false;
	}
}
