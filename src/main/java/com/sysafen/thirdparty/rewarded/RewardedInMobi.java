/*
 * Presents InMobi interstitial ads as rewarded ads. The constructor reads an ad unit id from
 * metadata and turns itself on only when the rewarded flag is set, the common InMobi setup is
 * configured and the id is nonzero; it then fetches right away. fetchAd builds a new
 * InMobiInterstitial with a fresh listener on the foreground activity's UI thread and loads it.
 * The listener turns InMobi events into rewarded callbacks, and dismissal starts the next fetch.
 * Both availability and showing ask the current interstitial's isReady, and m_isStateKnown tracks
 * pending loads for networkIsConnected.
 */
package com.sysafen.thirdparty.rewarded;

import android.app.Activity;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;
import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardCallback;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardType;
import com.sysafen.thirdparty.common.CommonInMobi;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.sdk.InMobiSdk;

import java.util.Map;

/**
 * InMobi rewarded.
 *
 */

public class RewardedInMobi extends RewardedAdSdk {
    /**
     * Zero means no id was found, and the constructor then stays unconfigured.
     */
    long m_adUnitId;
    InMobiInterstitial m_interstitial;
    boolean m_isConfigured;
    /**
     * False from the moment a new interstitial is requested until its load succeeds or fails, or
     * until the fetch itself fails on the UI thread.
     */
    boolean m_isStateKnown;
    /**
     * Stored by showRewardedAd and reported by the display, display-failure and click callbacks;
     * null before the first show.
     */
    Placement m_shownPlacement;

    public RewardedInMobi() {
        long id = getLongMetadataFromPrefixedString("fgl.inmobi.rewarded_id");
        logDebug("ad unit ID is " + id);
        if (getBooleanMetadata("fgl.inmobi.rewarded_enable") && CommonInMobi.getInstance() != null && CommonInMobi.getInstance().isConfigured() && id != 0) {
            try {
                m_adUnitId = id;
                m_isConfigured = true;
                fetchAd();
            } catch (Exception e) {
                logError("exception initializing InMobi rewarded ads: " + e.toString(), e);
            } catch (Error e) {
                logError("error initializing InMobi rewarded ads: " + e.toString(), e);
            }
        } else
            logDebug("rewarded ads not configured");
    }

    @Override
    public boolean isAvailable(Placement placement) {
        try {
            // The interstitial stays null until the first fetch's UI-thread task runs, so early
            // checks report unavailable.
            if (m_isConfigured && m_interstitial != null) {
                return m_interstitial.isReady();
            }
        }  catch (Exception e) {
            logError("exception in InMobiInterstitial.isReady: " + e.toString(), e);
        } catch (Error e) {
            logError("error in InMobiInterstitial.isReady: " + e.toString(), e);
        }
        return false;
    }

    void fetchAd() {
        try {
            Activity activity = Enhance.getForegroundActivity();
            if (activity != null)
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            logDebug("fetchAd");
                            // A new listener is built for every fetch and bound to the
                            // interstitial created for it.
                            InMobiInterstitial.InterstitialAdListener2 listener = new InMobiInterstitial.InterstitialAdListener2() {
                                @Override
                                public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial) {
                                    logDebug("onAdLoadSucceeded");
                                    m_isStateKnown = true;
                                    onRewardedAdReady(Placement.ANY);
                                }

                                @Override
                                public void onAdReceived(InMobiInterstitial inMobiInterstitial) {
                                    logDebug("onAdReceived");
                                }

                                @Override
                                public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus inMobiAdRequestStatus) {
                                    logDebug("onAdLoadFailed with error: " + inMobiAdRequestStatus.getMessage() + " and status code: " + inMobiAdRequestStatus.getStatusCode());
                                    m_isStateKnown = true;
                                    // A failed load is final for this fetch; only
                                    // networkIsConnected starts another one.
                                    onRewardedAdUnavailable(Placement.ANY);
                                }

                                @Override
                                public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {
                                    logDebug("onAdWillDisplay");
                                }

                                @Override
                                public void onAdDisplayed(InMobiInterstitial inMobiInterstitial) {
                                    logDebug("onAdDisplayed");
                                    onRewardedAdShowing(m_shownPlacement);
                                }

                                @Override
                                public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
                                    logDebug("onAdDisplayFailed");
                                    onRewardedAdFailedToShow(m_shownPlacement);
                                }

                                @Override
                                public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {
                                    logDebug("onUserLeftApplication");
                                    onRewardedAdClicked(m_shownPlacement);
                                }

                                @Override
                                public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
                                    logDebug("onAdDismissed");
                                    onRewardedAdCompleted();
                                    // Dismissal replaces the shown interstitial with a newly
                                    // loaded one.
                                    fetchAd();
                                }

                                @Override
                                public void onAdInteraction(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
                                    logDebug("onInterstitialInteraction with params: " + map);
                                }

                                @Override
                                public void onAdRewardActionCompleted(InMobiInterstitial ad, Map<Object, Object> rewards) {
                                    logDebug("onIncentCompleted with rewards: " + rewards);
                                    // The grant always reports an amount of 0, whatever the
                                    // rewards map contains.
                                    onRewardedAdGranted(0, RewardType.ITEM);
                                }
                            };
                            m_isStateKnown = false;
                            // The foreground activity is read again when this runs on the UI
                            // thread; the new object replaces the previous interstitial reference.
                            m_interstitial = new InMobiInterstitial(Enhance.getForegroundActivity(), m_adUnitId, listener);
                            m_interstitial.load();
                        } catch (Exception e) {
                            logError("exception in doFetchInterstitial:" + e.toString());
                            // The state is marked known so that a later network connection can
                            // retry the fetch.
                            m_isStateKnown = true;
                            onRewardedAdUnavailable(Placement.ANY);
                        } catch (Error e) {
                            logError("error in doFetchInterstitial:" + e.toString());
                            m_isStateKnown = true;
                            onRewardedAdUnavailable(Placement.ANY);
                        }
                    }
                });
            else {
                // With no foreground activity nothing is loaded; the state is marked known so
                // networkIsConnected can try again.
                logError("activity not defined");
                m_isStateKnown = true;
                onRewardedAdUnavailable(Placement.ANY);
            }
        } catch (Exception e) {
            logError("exception in doFetchInterstitial:" + e.toString());
            // This outer failure path leaves m_isStateKnown as it was.
            onRewardedAdUnavailable(Placement.ANY);
        } catch (Error e) {
            logError("error in doFetchInterstitial:" + e.toString());
            onRewardedAdUnavailable(Placement.ANY);
        }
    }

    @Override
    public void showRewardedAd(RewardCallback callbacks, final Placement placement) {
        initCallbacks(callbacks, placement);
        if (m_isConfigured) {
            try {

                final Activity activity = Enhance.getForegroundActivity();
                // Readiness comes from the SDK each time rather than from a cached flag.
                if (m_interstitial != null && m_interstitial.isReady()) {
                    logDebug("show");
                    m_shownPlacement = placement;
                    // The showing callback is sent later by onAdDisplayed, not here.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            m_interstitial.show();
                        }
                    });
                } else {
                    logDebug("no rewarded ad is currently available");
                    onRewardedAdFailedToShow(placement);
                }
            } catch (Exception e) {
                logError("exception showing InMobi rewarded ad: " + e.toString(), e);
                onRewardedAdFailedToShow(placement);
            } catch (Error e) {
                logError("error showing InMobi rewarded ad: " + e.toString(), e);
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
    public String getSdkName() {
        return "InMobi";
    }

    @Override
    public String getSdkVersion() {
        String version;
        try {
            // The version comes from the SDK at runtime; "0.0.0" stands in if the call throws.
            version = InMobiSdk.getVersion();
        } catch(Exception e) {
            logVersionError("exception in InMobiSdk.getVersion: " + e.toString(), e);
            version = "0.0.0";
        } catch(Error e) {
            logVersionError("error in InMobiSdk.getVersion: " + e.toString(), e);
            version = "0.0.0";
        }
        return version;
    }

    @Override
    public String getSdkId(){
        return "inmobi";
    }

    @Override
    public void networkIsConnected() {
        // Refetches when configured, no load is pending, and there is no ready interstitial, for
        // example after a load failed while offline.
        if (m_isConfigured && m_isStateKnown && (m_interstitial == null || !m_interstitial.isReady())) {
            logDebug("networkIsConnected: load rewarded ad");
            fetchAd();
        }
    }
}
