/*
 * Rewarded video adapter that loads and plays one configured Vungle placement through the shared
 * CommonVungle instance. initializeSdkImpl reads the placement id and registers adListener, and
 * the first load starts when the shared SDK reports init success. fetchAd reports readiness at
 * once when the placement can already play; otherwise it loads the ad. The play callbacks for an
 * end or an error call fetchAd again. m_isReady is set by loads and cleared by a show, and it
 * gates both isAvailable and showRewardedAd. m_shownPlacement carries the requested placement into
 * the asynchronous play callbacks.
 */
package com.sysafen.thirdparty.rewarded;

import android.app.Activity;

import co.enhance.core.DataConsent;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;
import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardCallback;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardType;
import com.sysafen.thirdparty.common.CommonVungle;
import com.vungle.warren.AdConfig;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

public class RewardedVungle extends RewardedAdSdk {
    @Override
    protected void onDataConsentStatusChange(DataConsent.Status oldStatus, DataConsent.Status newStatus) {

    }

    @Override
    public boolean requiresDataConsent() {
        // Consent is always required and auto-confirmed with the API type, while the current
        // status is read from CommonVungle.
        return true;
    }

    @Override
    public DataConsent.Status getDataConsentStatus() {
        return CommonVungle.getInstance().getDataConsentStatus();
    }

    @Override
    public boolean autoConfirmDataConsentOptIn() {
        return true;
    }

    @Override
    public DataConsent.Type getRecommendedDataConsentType() {
        return DataConsent.Type.API;
    }

    @Override
    public String getSdkId() {
        return "vungle";
    }

    @Override
    public String getSdkName() {
        return "Vungle";
    }

    @Override
    public String getSdkVersion() {
        return "6.9.1";
    }

    /**
     * Receives SDK events forwarded by CommonVungle; each override calls the base class handling
     * before its own rewarded-specific steps.
     */
    private CommonVungle.AdListener adListener = new CommonVungle.AdListener() {
        @Override
        public void onSdkInitSuccess() {
            super.onSdkInitSuccess();
            logDebug("[Rewarded] onSuccess");
            // Loading waits for SDK init success, because initializeSdkImpl only registers this
            // listener and does not load.
            fetchAd();
        }

        @Override
        public void onAutoCacheAdAvailable(String s) {
            super.onAutoCacheAdAvailable(s);
            // Auto-cached ads are only logged; readiness is still set only through fetchAd.
            logDebug("[Rewarded] onAutoCacheAdAvailable -> placement: " + s);
        }
    };

    private String placementId;
    private boolean m_isReady;
    private boolean m_isShowing;
    private boolean m_isConfigured;
    /**
     * Placement given to the last showRewardedAd. It is kept because the play callbacks run later
     * and report clicks and failures against it; the next show replaces it.
     */
    private Placement m_shownPlacement;

    @Override
    protected void initializeSdkImpl() {
        placementId = getStringMetadata("enhance.vungle.rewarded.placement_id");
        // All four conditions are needed: a placement id, the enabled flag, and a shared instance
        // that exists and is configured. Otherwise m_isConfigured stays false, and both fetchAd
        // and showRewardedAd refuse.
        if (placementId != null && getBooleanMetadata("enhance.vungle.rewarded.enabled") && CommonVungle.getInstance() != null && CommonVungle.getInstance().isConfigured()) {
            logDebug("[Rewarded] initialize");
            try {
                CommonVungle.getInstance().setRewardedAdsListener(this.adListener);

                // m_isConfigured is set only after the listener is registered, so an exception
                // during registration leaves the adapter unconfigured.
                m_isConfigured = true;
                logDebug("[Rewarded] configured");
            } catch (Exception e) {
                logError("exception initializing Vungle", e);
            } catch (Error e) {
                logError("error initializing Vungle", e);
            }
        } else {
            logDebug("rewarded ads not configured");
        }
    }

    /**
     * Unconfigured adapters refuse to load. The readiness reports use Placement.ANY, since one
     * placement id serves every requested placement.
     */
    private void fetchAd() {
        logDebug("[Rewarded] load ad.");
        if (!m_isConfigured) {
            logError("[Rewarded] Vungle not configured. Reject fetchAd request.");
            return;
        }

        if (m_isReady && Vungle.canPlayAd(placementId)) {
            logDebug("[Rewarded] Ad is already loaded.");
            // No-op
        }

        // A placement that can already play is reported ready without a new load.
        if(Vungle.canPlayAd(placementId)) {
            logDebug("[Rewarded] Ad already loaded.");
            onAdLoaded();
        } else {
            // Loading is announced before the request; onAdLoad or onError then reports the
            // outcome.
            onRewardedAdLoading();
            Vungle.loadAd(placementId, new LoadAdCallback() {
                @Override
                public void onAdLoad(String placement) {
                    logDebug("[Rewarded] onAdLoad -> placement: " + placement);
                    onAdLoaded();
                }

                @Override
                public void onError(String placement, VungleException exception) {
                    logDebug("[Rewarded] onError -> placement: " + placement + ", error:" + exception.toString());
                    m_isReady = false;
                    onRewardedAdUnavailable(Placement.ANY);
                }
            });
        }
    }

    /**
     * Shared by the already-playable path and the loaded path.
     */
    private void onAdLoaded() {
        m_isReady = true;
        onRewardedAdReady(Placement.ANY);
    }

    @Override
    public boolean isAvailable(Placement placement) {

        try {
            // The placement argument is not consulted. The answer needs configuration, the flag
            // set by loading and the SDK's own canPlayAd check, and any thrown exception or error
            // counts as unavailable.
            if (m_isConfigured && m_isReady && Vungle.canPlayAd(placementId)) {
                return true;
            }
        } catch (Exception | Error ignored) {
        }
        return false;
    }

    @Override
    public void showRewardedAd(RewardCallback callback, Placement placement) {
        // Callbacks are set up before any check, so every failure report below comes after them.
        initCallbacks(callback, placement);

        if (!m_isConfigured) {
            logDebug("not configured");
            onRewardedAdFailedToShow(placement);
            return;
        }

        try {
            Activity activity = Enhance.getForegroundActivity();
            // A show needs a loaded ad and a foreground activity to post the play onto; if either
            // is missing, the show fails at once.
            if (activity == null || !m_isReady) {
                logDebug("no rewarded ad is currently available");
                onRewardedAdFailedToShow(placement);
                return;
            }

            logDebug("rewarded: show");
            this.m_shownPlacement = placement;
            // Readiness is cleared before posting, so a second call made before the runnable runs
            // fails instead of playing the same ad twice.
            m_isReady = false;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        m_isShowing = true;

                        // Ready state for every placement is withdrawn before the play begins, and
                        // then the show is reported for the requested placement.
                        onRewardedAdUnavailable(Placement.ANY);
                        onRewardedAdShowing(m_shownPlacement);

                        Vungle.playAd(placementId, new AdConfig(), new PlayAdCallback() {
                            @Override
                            public void onAdStart(String placement) {
                                logDebug("[Rewarded] onAdStart -> placement: " + placement);
                            }

                            @Override
                            public void onAdEnd(String placement, boolean completed, boolean isCTAClicked) {
                                logDebug("[Rewarded] onAdEnd -> placement: " + placement + ", completed: " + completed + ", isCTAClicked: " + isCTAClicked);
                            }

                            @Override
                            public void onAdEnd(String placement) {
                                logDebug("[Rewarded] onAdEnd -> placement: " + placement);
                                m_isShowing = false;
                                // Reports completion and loads the next ad right away so it can
                                // become ready again.
                                onRewardedAdCompleted();
                                fetchAd();

                            }

                            @Override
                            public void onAdClick(String placement) {
                                logDebug("[Rewarded] onAdClick -> placement: " + placement);
                                onRewardedAdClicked(m_shownPlacement);
                            }

                            @Override
                            public void onAdRewarded(String placement) {
                                logDebug("[Rewarded] onAdRewarded -> placement: " + placement);
                                // The grant carries amount 0 with the ITEM type; the placement
                                // string from the SDK is not used.
                                onRewardedAdGranted(0, RewardType.ITEM);
                            }

                            @Override
                            public void onAdLeftApplication(String placement) {
                                logDebug("[Rewarded] onAdLeftApplication -> placement: " + placement);
                            }

                            @Override
                            public void onError(String placement, VungleException exception) {
                                logError("[Rewarded] onError -> placement: " + placement, exception);
                                m_isShowing = false;
                                // A failed play is reported against the stored placement, and a
                                // new ad is loaded as after a normal end.
                                onRewardedAdFailedToShow(m_shownPlacement);
                                fetchAd();
                            }

                            @Override
                            public void onAdViewed(String placement) {
                                logDebug("[Rewarded] onAdViewed -> placement: " + placement);
                            }
                        });
                    } catch (Exception e) {
                        // This runs after showRewardedAd has returned, so failures here are
                        // reported as a failed show, as in onError.
                        logError("exception in Vungle", e);
                        m_isShowing = false;
                        onRewardedAdFailedToShow(m_shownPlacement);
                        fetchAd();
                    } catch (Error e) {
                        logError("error in Vungle", e);
                        m_isShowing = false;
                        onRewardedAdFailedToShow(m_shownPlacement);
                        fetchAd();
                    }
                }
            });
        } catch (Exception e) {
            logError("exception showing Vungle rewarded ad", e);
            // Failures before the runnable is posted are reported against the placement argument,
            // not the stored one.
            onRewardedAdFailedToShow(placement);
        } catch (Error e) {
            logError("error showing Vungle rewarded ad", e);
            onRewardedAdFailedToShow(placement);
        }
    }

    @Override
    public void forceHide() {

    }
}
