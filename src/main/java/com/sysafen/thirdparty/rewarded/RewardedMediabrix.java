/*
 * Adapts the shared CommonMediabrix instance to the rewarded-ad interface, with two placements,
 * SUCCESS and HELPER, that match the two Mediabrix ad types. The constructor registers a listener
 * and then loads one ad of each type. Availability callbacks keep a ready flag and a state-known
 * flag per type and pass ready or unavailable events upward. showRewardedAd shows an ad only when
 * both of its flags are true, clearing them first, and a dismissal loads the next ad of that type.
 * networkIsConnected retries a type only when its state is known and not ready, so a load still in
 * progress is not repeated.
 */
package com.sysafen.thirdparty.rewarded;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;
import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardCallback;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardType;
import com.sysafen.thirdparty.common.CommonMediabrix;

public class RewardedMediabrix extends RewardedAdSdk {
	CommonMediabrix.RewardedAdListener m_listener;
	boolean m_isConfigured;
	/**
	 * A ready flag counts only together with the matching state-known flag; both are cleared when
	 * a load starts or an ad is shown.
	 */
	boolean m_successAdReady;
	boolean m_helperAdReady;
	/**
	 * False while a load is in flight; any availability callback for that type sets it true.
	 */
	boolean m_successAdStateKnown;
	boolean m_helperAdStateKnown;

	public RewardedMediabrix() {
		// Requires the rewarded enable flag and a CommonMediabrix instance that reports itself
		// configured.
		if ((!RewardedAdSdk.getBooleanMetadata("fgl.mediabrix.rewarded_enable")) || (CommonMediabrix.getInstance() == null) || (!CommonMediabrix.getInstance().isConfigured())) {
			logDebug("rewarded ads not configured");
//			Some conditions are missing to configure Mediabrix rewarded ads
		} else {
			try {
				m_listener = new CommonMediabrix.RewardedAdListener() {
					@Override
					public void onAdAvailabilityChanged(CommonMediabrix.RewardedAdType adType, boolean available) {
						logDebug("rewarded: onAdAvailabilityChanged: " + adType + ", available: " + available);

						if (available) {
							if (m_successAdReady || m_helperAdReady) {
//								There is no need to notify if the other ad was ready before, as the new ad type will overwrite the currently loaded one
							}
							// Any type other than SUCCESS is treated as HELPER here.
							if (adType == CommonMediabrix.RewardedAdType.SUCCESS) {
								m_successAdReady = true;
								m_successAdStateKnown = true;
								logDebug("rewarded: success ad is ready");
								onRewardedAdReady(Placement.SUCCESS);
							} else {
								m_helperAdReady = true;
								m_helperAdStateKnown = true;
								logDebug("rewarded: helper ad is ready");
								onRewardedAdReady(Placement.HELPER);
							}
						} else if (adType == CommonMediabrix.RewardedAdType.SUCCESS) {
							m_successAdReady = false;
							m_successAdStateKnown = true;
							logDebug("rewarded: success ad is unavailable");
							onRewardedAdUnavailable(Placement.SUCCESS);
						} else {
							m_helperAdReady = false;
							m_helperAdStateKnown = true;
							logDebug("rewarded: helper ad is unavailable");
							onRewardedAdUnavailable(Placement.HELPER);
						}
					}

					@Override
					public void onAdShowing(CommonMediabrix.RewardedAdType adType) {
						logDebug("rewarded: onAdShowing: " + adType);
						// Hides the busy indicator that showRewardedAd showed before asking
						// Mediabrix to show the ad.
						Enhance.hideBusyWait();
//						Helper and success itself have a separate Placement value, so notify the respective one
						if (adType == CommonMediabrix.RewardedAdType.SUCCESS) {
							onRewardedAdShowing(Placement.SUCCESS);
						} else if (adType == CommonMediabrix.RewardedAdType.HELPER) {
							onRewardedAdShowing(Placement.HELPER);
						}
					}

					@Override
					public void onAdLoading(CommonMediabrix.RewardedAdType adType) {
						logDebug("rewarded: onAdLoading: " + adType);
					}

					@Override
					public void onRewardGranted(CommonMediabrix.RewardedAdType adType) {
						logDebug("rewarded: onRewardGranted: " + adType);
						// Each grant is reported as an item with amount 0, whatever the ad type.
						onRewardedAdGranted(0, RewardType.ITEM);
					}

					@Override
					public void onAdDismissed(CommonMediabrix.RewardedAdType adType) {
						logDebug("rewarded: onAdDismissed: " + adType);
						Enhance.hideBusyWait();
						// Completion is reported for either type, then a fresh ad of the same type
						// is requested.
						onRewardedAdCompleted();
						loadNextAd(adType);
					}
				};
				CommonMediabrix.getInstance().setRewardedAdListener(m_listener);
				// Set before the first loads, so if a load throws, the instance stays configured
				// with both states unknown, and networkIsConnected will not retry them.
				m_isConfigured = true;

//				Finally, load the ads, so these would become available
				loadNextAd(CommonMediabrix.RewardedAdType.SUCCESS);
				loadNextAd(CommonMediabrix.RewardedAdType.HELPER);
			} catch (Exception e) {
				logDebug("exception initializing Mediabrix rewarded ads: " + e.toString());
				e.printStackTrace();
			} catch (Error e) {
				logDebug("error initializing Mediabrix rewarded ads: " + e.toString());
				e.printStackTrace();
			}
		}
	}

	@Override
	public String getSdkId() {
		return "mediabrix";
	}

	@Override
	public String getSdkName() {
		return "Mediabrix";
	}

	/**
	 * Returns Mediabrix SDK version
	 */
	@Override
	public String getSdkVersion() {
		return "1.8.3.001";
	}

	/**
	 * Clearing both flags makes isAvailable return false until Mediabrix reports back; any type
	 * other than SUCCESS loads a helper ad.
	 */
	void loadNextAd(CommonMediabrix.RewardedAdType adType) {
		if (adType == CommonMediabrix.RewardedAdType.SUCCESS) {
			m_successAdReady = false;
			m_successAdStateKnown = false;
			logDebug("rewarded: load success ad");
			CommonMediabrix.getInstance().loadSuccessAd("Well done!", "a reward");
		} else {
			m_helperAdReady = false;
			m_helperAdStateKnown = false;
			logDebug("rewarded: load helper ad");
			CommonMediabrix.getInstance().loadHelperAd("Need help?", "Help is on the way! Watch this short offer", null, null, null, true);
		}
	}

	@Override
	public void networkIsConnected() {
		if (m_isConfigured) {
			// An unknown state means a load is in progress, so that type is not requested again.
			if (m_successAdStateKnown && !m_successAdReady) {
				loadNextAd(CommonMediabrix.RewardedAdType.SUCCESS);
			}
			if (m_helperAdStateKnown && !m_helperAdReady) {
				loadNextAd(CommonMediabrix.RewardedAdType.HELPER);
			}
		}
	}

	@Override
	public void forceHide() {
	}

	@Override
	public void showRewardedAd(RewardCallback callback, Placement placement) {
		// Runs on every path, including each failure report below.
		initCallbacks(callback, placement);
		if (m_isConfigured) {
			try {
				if (placement == Placement.SUCCESS) {
//					If the requested ad type is success, and it is currently loaded, show it, else report ad failed to show
					if (m_successAdReady && m_successAdStateKnown) {
						// Flags are cleared and unavailability reported before the show call, so a
						// second request during the show fails rather than showing twice.
						m_successAdReady = false;
						m_successAdStateKnown = false;
//						Clearly, when a success ad is shown, it can't be reported as ready
						onRewardedAdUnavailable(Placement.SUCCESS);
						logDebug("rewarded: show success ad on event trigger");
						Enhance.showBusyWait();
						CommonMediabrix.getInstance().showSuccessAd();
					} else {
						logDebug("rewarded: no success ad is currently available");
						// Also reached while a success ad is still loading, because its state is
						// not yet known.
						onRewardedAdFailedToShow(placement);
					}
				} else if (placement == Placement.HELPER) {
//					If the requested ad type is helper, and it is currently loaded, show it, else report ad failed to show
					if (m_helperAdReady && m_helperAdStateKnown) {
						m_helperAdReady = false;
						m_helperAdStateKnown = false;
//						Clearly, when a helper ad is shown, it can't be reported as ready
						onRewardedAdUnavailable(Placement.HELPER);
						logDebug("rewarded: show helper ad on event trigger");
						Enhance.showBusyWait();
						CommonMediabrix.getInstance().showHelperAd();
					} else {
						logDebug("rewarded: no helper ad is currently available");
						onRewardedAdFailedToShow(placement);
					}
				} else {
					// Placements other than SUCCESS and HELPER always fail to show.
					logDebug("Mediabrix rewarded ads do not support placement: " + placement);
					onRewardedAdFailedToShow(placement);
				}
			} catch (Exception e) {
				// The busy indicator may already be up, so it is hidden before reporting the
				// failure.
				logError("exception showing Mediabrix rewarded ad: " + e.toString(), e);
				Enhance.hideBusyWait();
				onRewardedAdFailedToShow(placement);
			} catch (Error e) {
				logError("error showing Mediabrix rewarded ad: " + e.toString(), e);
				Enhance.hideBusyWait();
				onRewardedAdFailedToShow(placement);
			}
		} else {
			logDebug("rewarded: not configured");
			onRewardedAdFailedToShow(placement);
		}
	}

	@Override
	public boolean isAvailable(Placement placement) {
		// Any other placement reports false.
		boolean adIsReady = false;
		if (placement == Placement.SUCCESS) {
			adIsReady = m_successAdReady && m_successAdStateKnown;
		} else if (placement == Placement.HELPER) {
			adIsReady = m_helperAdReady && m_helperAdStateKnown;
		}
		logDebug("isAvailable: ad readiness for placement: " + placement + ": " + adIsReady);
		return adIsReady;
	}
}
