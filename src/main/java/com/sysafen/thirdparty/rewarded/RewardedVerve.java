/*
 * Adapts a Verve rewarded video to the RewardedAdSdk contract. initializeSdkImpl builds a reload
 * scheduler and the RewardedVideoAd with its listener, then starts the first load. Loads go only
 * through fetchAd, whose guards allow one pending request and none while an ad is ready or
 * showing; the listener's load results set m_isReady and m_isStateKnown. Failed loads and failed
 * shows ask the scheduler for another attempt, which calls back into fetchAd, and a successful
 * load resets it. Closing the ad reports completion and starts the next load, while the reward is
 * granted separately when the listener reports it.
 */
package com.sysafen.thirdparty.rewarded;

import android.app.Activity;

import co.enhance.core.DataConsent;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;
import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardCallback;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardType;
import com.sysafen.thirdparty.common.CommonVerve;
import com.belrivia.api.RewardedVideoAd;
import com.belrivia.listeners.IVerveAPIListener;

public class RewardedVerve extends RewardedAdSdk {
    boolean m_isConfigured, m_isShowing;
    /**
     * m_isStateKnown starts true. fetchAd clears it, and only onAdReady or onAdFailed sets it
     * back.
     */
    private boolean m_isReady, m_isStateKnown = true;

    private String zoneId;
    private RewardedVideoAd rewardedAd;
    private CommonVerve.ReloadAdScheduler reloadAdScheduler;
    private Placement m_shownPlacement = Placement.NEUTRAL;

    @Override
    protected void initializeSdkImpl() {
        zoneId = getStringMetadata("co.enhance.verve.rewarded.zone_id");
        String appId = CommonVerve.getInstance().getAppId();
        boolean rewardedEnabled = getBooleanMetadata("co.enhance.verve.rewarded.enabled");

        // A missing zone, app id or enable flag leaves the adapter unconfigured, so fetchAd and
        // showRewardedAd refuse every call.
        if (zoneId == null || appId == null || !rewardedEnabled  || CommonVerve.getInstance() == null || !CommonVerve.getInstance().isConfigured()) {
            logDebug("not configured");
            return;
        }

        try {
            logDebug("configured");

            getBooleanMetadata("co.enhance.verve.test_mode");

            reloadAdScheduler = new CommonVerve.ReloadAdScheduler.Builder()
                    .setMaxReloads(Integer.MAX_VALUE)
                    .setStartReloadDelay(0)
                    .setReloadDelay(2 * 1000)
                    .setMaxReloads(5)
                    .setNextDelayMultiplier(2)
                    .setListener(new CommonVerve.ReloadAdScheduler.ReloadAdSchedulerListener() {
                        @Override
                        public void onReloadAd() {
                            logDebug("[Rewarded] ReloadAdScheduler -> reloadAd");
                            fetchAd();
                        }

                        @Override
                        public void onMaxReloadAttemptsReached() {
                            logDebug("[Rewarded] ReloadAdScheduler -> maxReloadAttemptsReached");
                        }
                    })
                    .build();

            rewardedAd = new RewardedVideoAd(Enhance.getForegroundActivity(), appId, new IVerveAPIListener() {
                @Override
                public void onAdReady(String target) {
                    logDebug("[Rewarded] onAdReady");
                    m_isReady = true;
                    m_isStateKnown = true;

                    onRewardedAdReady(Placement.ANY);
                    // A successful load resets the scheduler, so a later failure starts a fresh
                    // retry sequence.
                    reloadAdScheduler.reset();
                }

                @Override
                public void onAdFailed(String target) {
                    logDebug("[Rewarded] onAdFailed");
                    m_isReady = false;
                    // The load guard is released before a retry is scheduled, because fetchAd
                    // refuses to load while it is false.
                    m_isStateKnown = true;

                    onRewardedAdUnavailable(Placement.ANY);
                    reloadAdScheduler.scheduleNextAttempt();
                }

                @Override
                public void onAdShown(String target) {
                    logDebug("[Rewarded] onAdShown");
                }

                @Override
                public void onAdClicked(String target) {
                    logDebug("[Rewarded] onAdClicked");
                    onRewardedAdClicked(m_shownPlacement);
                }

                @Override
                public void onAdClosed(String target) {
                    logDebug("[Rewarded] onAdClosed");

                    // Cleared before fetchAd, which ignores load calls while an ad is showing.
                    m_isShowing = false;
                    onRewardedAdCompleted();
                    fetchAd();
                }

                @Override
                public void onAdRewarded(String target) {
                    logDebug("[Rewarded] onAdRewarded");

                    // Only the grant is reported here; completion is reported separately by
                    // onAdClosed.
                    onRewardedAdGranted(0, RewardType.ITEM);
                }
            });

            // Set only after rewardedAd exists, so fetchAd never reaches a null ad. An exception
            // during setup leaves the adapter unconfigured.
            m_isConfigured = true;
            fetchAd();

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean requiresDataConsent() {
        return CommonVerve.getInstance().requiresDataConsent();
    }

    @Override
    protected void onDataConsentStatusChange(DataConsent.Status oldConsentStatus, DataConsent.Status newConsentStatus) {
    }

    @Override
    public DataConsent.Status getDataConsentStatus() {
        return CommonVerve.getInstance().getDataConsentStatus();
    }

    @Override
    public DataConsent.Type getDataConsentGivenType() {
        return CommonVerve.getInstance().getDataConsentGivenType();
    }

    @Override
    public boolean autoConfirmDataConsentOptIn() {
        return true;
    }

    @Override
    public DataConsent.Type getRecommendedDataConsentType() {
        return CommonVerve.getInstance().getRecommendedDataConsentType();
    }

    private void fetchAd() {
        if (!m_isConfigured) {
            logDebug("[Rewarded] Can't load ad. Reason: Adapter is not configured yet.");
            return;
        } else if (m_isReady) {
            logDebug("[Rewarded] Can't load ad. Reason: Ad is already loaded.");
            return;
        } else if (!m_isStateKnown) {
            logDebug("[Rewarded] Can't load ad. Reason: Ad was aready requested to load and not finish yet.");
            return;
        } else if (m_isShowing) {
            logDebug("Ad is showing. Ignore ad load call.");
            return;
        }

        // Blocks duplicate loads until the listener reports a result.
        m_isStateKnown = false;
        onRewardedAdLoading();
        rewardedAd.loadRewardedVideoAd(zoneId);
    }

    @Override
    public void showRewardedAd(RewardCallback callbacks, final Placement placement) {
        initCallbacks(callbacks, placement);

        // When no ad is ready, the show fails and a reload is scheduled. The scheduler exists only
        // if setup got past the configuration check, hence the null test.
        if (!m_isConfigured || !m_isReady) {
            logDebug("not configured");
            onRewardedAdFailedToShow(placement);
            if (reloadAdScheduler != null)
                reloadAdScheduler.scheduleNextAttempt();
            return;
        }

        try {
            final Activity adActivity = Enhance.getForegroundActivity();
            logDebug("rewarded: show");
            m_shownPlacement = placement;

            // Readiness is cleared before the UI-thread post, so a second show call fails at once.
            // With no foreground activity, the call below throws and the outer catch reports a
            // failed show and schedules a reload.
            m_isReady = false;

            // The show runs on the UI thread. Errors there are reported as a failed show.
            adActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Marked as showing before the SDK call, so loads triggered in the
                        // meantime are ignored until onAdClosed.
                        m_isShowing = true;
                        onRewardedAdShowing(placement);
                        onRewardedAdUnavailable(Placement.ANY);
                        rewardedAd.showRewardedVideoAd(zoneId, adActivity);
                    } catch (Exception e) {
                        e.printStackTrace();
                        m_isShowing = false;
                        onRewardedAdFailedToShow(placement);
                        reloadAdScheduler.scheduleNextAttempt();
                    } catch (Error e) {
                        e.printStackTrace();
                        m_isShowing = false;
                        onRewardedAdFailedToShow(placement);
                        reloadAdScheduler.scheduleNextAttempt();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            onRewardedAdFailedToShow(placement);
            reloadAdScheduler.scheduleNextAttempt();
        } catch (Error e) {
            e.printStackTrace();
            onRewardedAdFailedToShow(placement);
            reloadAdScheduler.scheduleNextAttempt();
        }
    }

    @Override
    public void forceHide() {
    }

    @Override
    public void networkIsConnected() {
        // Reloads on reconnection only when idle: the adapter is configured, no load is pending,
        // no ad is ready, nothing is showing and no scheduled retry is active.
        if (!m_isConfigured || !m_isStateKnown || m_isReady || m_isShowing || reloadAdScheduler.isActive())
            return;
        logDebug("[Rewarded] networkIsConnected: load interstitial ad");
        reloadAdScheduler.reset();
        fetchAd();
    }

    @Override
    public boolean isAvailable(Placement placement) {
        try {
            // The placement argument is ignored; availability is the same for every placement.
            return m_isConfigured && m_isReady && rewardedAd != null;
        } catch (Exception e) {
            return false;
        } catch (Error e) {
            return false;
        }
    }

    @Override
    public String getSdkName() {
        return "Verve";
    }

    @Override
    public String getSdkVersion() {
        return "1.0.0";
    }

    @Override
    public String getSdkId() {
        return "verve";
    }
}
