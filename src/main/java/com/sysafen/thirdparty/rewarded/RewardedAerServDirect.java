/*
 * Shows AerServ rewarded video through the shared rewarded-ad interface. The constructor requires
 * the enable flag, a configured shared CommonAerServDirect and a placement. It then builds one
 * preloading config whose event listener drives the ready flag and reports ready, click,
 * impression, failure, reward and close events, and it builds the first interstitial.
 * showRewardedAd clears the ready flag and posts the show to the UI thread. After a dismissal or a
 * failed show, a new interstitial is built from the same config. isAvailable simply reports the
 * ready flag.
 */
package com.sysafen.thirdparty.rewarded;

import android.app.Activity;

import com.aerserv.sdk.AerServConfig;
import com.aerserv.sdk.AerServEvent;
import com.aerserv.sdk.AerServEventListener;
import com.aerserv.sdk.AerServInterstitial;
import com.aerserv.sdk.AerServVirtualCurrency;
import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;
import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardCallback;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardType;
import com.sysafen.thirdparty.common.CommonAerServDirect;

import java.util.List;

public class RewardedAerServDirect extends RewardedAdSdk {

	private boolean m_isConfigured;
	/**
	 * Set true only by PRELOAD_READY. It is cleared by AD_FAILED and by showRewardedAd just before
	 * a show. Both isAvailable and showRewardedAd depend on it.
	 */
	private boolean m_isReady;
	private boolean m_isShowing;
    private AerServInterstitial m_rewardedAd;
    /**
     * Starts as NEUTRAL and is replaced on each show; impression and failed-show reports use it.
     */
    private Placement m_shownPlacement = Placement.NEUTRAL;

    private AerServConfig config;
    /**
     * Field initializers run before the constructor body, so plc is read first; a null placement
     * makes the constructor stop.
     */
    private String plc = getStringMetadata("fgl.aerserv.rewarded_plc");

	public RewardedAerServDirect() {
		// CommonAerServDirect must already have been constructed and configured; otherwise
		// getInstance returns null and this class stays unconfigured.
		if (!getBooleanMetadata("fgl.aerserv.rewarded_enable") || CommonAerServDirect.getInstance() == null || !CommonAerServDirect.getInstance().isConfigured() || plc == null) {
			logDebug("rewarded not configured");
			return;
		}

		try {
            config = new AerServConfig(Enhance.getForegroundActivity(), plc)
                .setPreload(true)
                .setEventListener(new AerServEventListener() {
                    @Override
                    public void onAerServEvent(AerServEvent aerServEvent, List<Object> args) {
                        logDebug("AerServ event: " + aerServEvent.toString());
                        // Events not matched below are only logged.
                        if (aerServEvent == AerServEvent.PRELOAD_READY) {
                            m_isReady = true;
                            // Ready, click and failure are reported for Placement.ANY, whereas an
                            // impression uses the placement stored when the show was requested.
                            onRewardedAdReady(Placement.ANY);
                        } else if (aerServEvent == AerServEvent.AD_CLICKED) {
                            onRewardedAdClicked(Placement.ANY);
                        } else if (aerServEvent == AerServEvent.AD_IMPRESSION) {
                            onRewardedAdShowing(m_shownPlacement);
                        } else if (aerServEvent == AerServEvent.AD_FAILED) {
                            m_isReady = false;
                            onRewardedAdUnavailable(Placement.ANY);
                        } else if (aerServEvent == AerServEvent.AD_COMPLETED) {

                        } else if (aerServEvent == AerServEvent.AD_DISMISSED) {
                            // A dismissal is reported as completion, and then a replacement
                            // interstitial is built so that the next PRELOAD_READY can make the ad
                            // available again.
                            onRewardedAdCompleted();
                            fetchAd();
                        } else if (aerServEvent == AerServEvent.VC_REWARDED) {
                            try {
                                // The currency amount and name are only logged; the grant is
                                // always reported as 0 of type ITEM. An empty list or a failed
                                // cast is caught and logged, and then no grant is reported.
                                AerServVirtualCurrency aerServVirtualCurrency = (AerServVirtualCurrency) args.get(0);
                                logDebug("AerServer VC rewarded: " + aerServVirtualCurrency.getAmount() + " " + aerServVirtualCurrency.getName());
                                onRewardedAdGranted(0, RewardType.ITEM);
                            } catch (Exception e) {
                                logError("exception in AerServ: " + e.toString(), e);
                            } catch (Error e) {
                                logError("error in AerServ: " + e.toString(), e);
                            }
                        }
                    }
                });

			// This runs before m_isConfigured is set, so a throw while building the config or the
			// first interstitial leaves the class unconfigured.
			fetchAd();

			logDebug("configured");
			m_isConfigured = true;
		} catch (Exception e) {
			logDebug("exception configuring AerServ: " + e.toString());
			e.printStackTrace();
		} catch (Error e) {
			logDebug("error configuring AerServ: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the current interstitial with a new one built from the shared config and reports
	 * loading; only the event listener changes m_isReady.
	 */
	private void fetchAd() {
		m_rewardedAd = new AerServInterstitial(config);
		onRewardedAdLoading();
	}

    @Override
    public String getSdkName() {
        return CommonAerServDirect.SDK_NAME;
    }

    @Override
    public String getSdkVersion() {
        return CommonAerServDirect.SDK_VERSION;
    }

    @Override
    public String getSdkId() {
        return CommonAerServDirect.SDK_ID;
    }

    @Override
    public void showRewardedAd(RewardCallback callbacks, Placement placement) {
		// The callbacks are registered first, so every branch below reports its outcome through
		// them.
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
					// show runs on the UI thread. Anything it throws there is logged and reported
					// as a failed show, and a new interstitial is built.
					adActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								m_isShowing = true;
								m_rewardedAd.show();
							} catch (Exception e) {
								logError("exception in AerServ: " + e.toString(), e);
								onRewardedAdFailedToShow(m_shownPlacement);
								fetchAd();
							} catch (Error e) {
								logError("error in AerServ: " + e.toString(), e);
								onRewardedAdFailedToShow(m_shownPlacement);
								fetchAd();
							}
						}
					});
				} else {
					logDebug("no rewarded ad is currently available");
					// Failures that happen before a show is scheduled report NEUTRAL rather than
					// the requested placement.
					onRewardedAdFailedToShow(Placement.NEUTRAL);
				}
			} catch (Exception e) {
				logError("exception showing AerServ rewarded ad: " + e.toString(), e);
				onRewardedAdFailedToShow(Placement.NEUTRAL);
			} catch (Error e) {
				logError("error showing AerServ rewarded ad: " + e.toString(), e);
				onRewardedAdFailedToShow(Placement.NEUTRAL);
			}
		} else {
			logDebug("not configured");
			onRewardedAdFailedToShow(Placement.NEUTRAL);
		}
	}

	@Override
	public void forceHide() {
	}

	@Override
	public boolean isAvailable(Placement placement) {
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
