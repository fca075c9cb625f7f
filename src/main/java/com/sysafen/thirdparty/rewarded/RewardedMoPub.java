/*
 * Adapts the MoPub rewarded-video library to the RewardedAdSdk contract, keeping its own readiness
 * flags and reporting each change through the base class callbacks. The constructor registers two
 * hooks on the shared common instance. The first is a consent observer that either configures the
 * SDK or restarts loading. The second is an initialization listener that installs the video
 * listener and starts the first fetch once consent is settled. initializeSdkImpl reads ad unit ids
 * from metadata and builds the reload scheduler, and fetchAd loads only after the SDK is
 * initialized, while nothing is showing and once the previous load has resolved. Load failures and
 * playback errors hand retry timing to the scheduler, while a closed video fetches the next ad at
 * once.
 */
package com.sysafen.thirdparty.rewarded;

import android.app.Activity;

import co.enhance.core.DataConsent;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.CommonSdk;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;
import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardCallback;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardType;
import com.sysafen.thirdparty.common.CommonMoPub;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;

import java.util.Set;

public class RewardedMoPub extends RewardedAdSdk {

    /**
     * Set only after the scheduler is built; until then showRewardedAd reports failure,
     * networkIsConnected does nothing, isAvailable returns false and the consent observer
     * configures instead of reloading.
     */
    boolean m_isConfigured;
    private String m_advertisingId;
    private String adUnitId;

    /**
     * Set by the initialization listener; fetchAd returns at once until then.
     */
    boolean m_initialized;
    /**
     * True between a successful load and the next show or lost fill; a show clears it before the
     * video starts.
     */
    boolean m_isReady;
    /**
     * Blocks fetchAd while a video is on screen, so no load is started under it.
     */
    boolean m_isShowing = false;
    /**
     * False while a load request is outstanding, so repeated fetchAd calls do not start a second
     * load; load success, load failure or a missing network set it back.
     */
    boolean m_isStateKnown = true;
    private CommonMoPub.ReloadAdScheduler reloadAdScheduler;

    /**
     * Placement of the current show, used by the click and playback-error callbacks that arrive
     * later from the listener.
     */
    Placement m_shownPlacement = Placement.NEUTRAL;

    public RewardedMoPub() {
        try {
            getCommonInstance().addDataConsentObserver(new CommonSdk.DataConsentObserver() {
                @Override
                public void onStatusChanged(DataConsent.Status oldStatus, DataConsent.Status newStatus) {
                    // Before configuration a consent change triggers configuration; afterwards any
                    // change restarts loading with a fresh retry count.
                    if (!m_isConfigured) {
                        initializeSdkImpl();
                    } else {
                        logDebug("[Rewarded] DataConsentObserver -> onStatusChanged. Reload ad.");
                        reloadAdScheduler.reset();

                        // Forcing readiness off and state known lets fetchAd request a new ad even
                        // if one was loaded under the old status.
                        m_isReady = false;
                        m_isStateKnown = true;
                        fetchAd();
                    }
                }
            });

            getCommonInstance().setRewardedListener(new SdkInitializationListener() {
                @Override
                public void onInitializationFinished() {
                    m_initialized = true;
                    initListener();
                    // The first fetch waits while consent is unknown or a consent dialog is
                    // pending; the consent observer fetches once the status changes.
                    if (getDataConsentStatus() != DataConsent.Status.UNKNOWN && getDataConsentStatus() != DataConsent.Status.SDK_DIALOG_WAITING) {
                        fetchAd();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initializeSdkImpl() {
        // The phone id is the default, and a tablet id replaces it only when present; with
        // neither, adUnitId stays null and configuration is skipped.
        adUnitId = getStringMetadata("fgl.mopub.rewarded.phone_ad_unit_id");
        if (getCommonInstance() != null && getCommonInstance().isTablet()) {
            String tabletAdUnitId = getStringMetadata("fgl.mopub.rewarded.tablet_ad_unit_id");
            if (tabletAdUnitId != null) {
                adUnitId = tabletAdUnitId;
            }
        }

        // Needs the enable flag, a configured common instance and an ad unit id; otherwise
        // m_isConfigured stays false.
        if (getBooleanMetadata("fgl.mopub.rewarded_enable") && getCommonInstance() != null && getCommonInstance().isConfigured() && adUnitId != null) {
            try {
                // Every reload the scheduler fires goes through fetchAd, so it still obeys the
                // initialized, showing and pending-load guards.
                reloadAdScheduler = getCommonInstance().getReloadAdSchedulerBuiled()
                        .setMaxReloads(10)
                        .setStartReloadDelay(2000)
                        .setReloadDelay(10000)
                        .setNextDelayMultiplier(1)
                        .setListener(new CommonMoPub.ReloadAdScheduler.ReloadAdSchedulerListener() {
                            @Override
                            public void onReloadAd() {
                                logDebug("[Rewarded] ReloadAdScheduler -> reloadAd");
                                fetchAd();
                            }

                            @Override
                            public void onMaxReloadAttemptsReached() {
                                // After the limit, loading resumes only when something else calls
                                // fetchAd, such as a consent change, a network reconnect or a
                                // closed video.
                                logDebug("[Rewarded] ReloadAdScheduler -> maxReloadAttemptsReached");
                            }
                        }).build();
                logDebug("configured");
                // Set last, so an exception while building the scheduler leaves the adapter
                // unconfigured.
                m_isConfigured = true;
            } catch (Exception e) {
                logDebug("exception configuring MoPub: " + e.toString());
                e.printStackTrace();
            } catch (Error e) {
                logDebug("error configuring MoPub: " + e.toString());
                e.printStackTrace();
            }
        } else {
            logDebug("interstitials not configured");
        }
    }

    /**
     * Installed from the initialization callback; it is the only place that sets the ready flag to
     * true.
     */
    private void initListener() {
        MoPubRewardedVideos.setRewardedVideoListener(new MoPubRewardedVideoListener() {
            @Override
            public void onRewardedVideoLoadSuccess(String adUnitId) {
                logDebug("onRewardedVideoLoadSuccess");
                // A success event counts only if the library confirms a video for this adapter's
                // own ad unit; otherwise it is handled as a no-fill failure, which schedules a
                // retry.
                if (MoPubRewardedVideos.hasRewardedVideo(RewardedMoPub.this.adUnitId)) {
                    m_isReady = true;
                    m_isStateKnown = true;
                    onRewardedAdReady(Placement.ANY);
                    // Success resets the retry count, so a later failure starts the schedule over.
                    reloadAdScheduler.reset();
                } else {
                    onRewardedVideoLoadFailure(adUnitId, MoPubErrorCode.NETWORK_NO_FILL);
                }
            }

            @Override
            public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
                logDebug("onRewardedVideoLoadFailure [error: " + errorCode.name() + ", msg: " + errorCode.toString() + "]");
                m_isReady = false;
                m_isStateKnown = true;
                // Reports unavailability and leaves the next attempt to the scheduler;
                // m_isStateKnown being true lets that attempt pass fetchAd's guard.
                onRewardedAdUnavailable(Placement.ANY);
                reloadAdScheduler.scheduleNextAttempt();
            }

            @Override
            public void onRewardedVideoStarted(String adUnitId) {
                logDebug("onRewardedVideoStarted");
            }

            @Override
            public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {
                logDebug("onRewardedVideoPlaybackError");
                m_isShowing = false;
                // Reports failure for the placement the show used, then schedules a reload.
                onRewardedAdFailedToShow(m_shownPlacement);
                reloadAdScheduler.scheduleNextAttempt();
            }

            @Override
            public void onRewardedVideoClicked(String adUnitId) {
                onRewardedAdClicked(m_shownPlacement);
            }

            @Override
            public void onRewardedVideoClosed(String adUnitId) {
                logDebug("onRewardedVideoClosed");
                m_isShowing = false;
                // Clearing m_isShowing before fetchAd matters, since fetchAd ignores calls while
                // showing; m_isReady was already cleared at show time, so this starts a fresh
                // load.
                onRewardedAdCompleted();

                fetchAd();
            }

            @Override
            public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward) {
                logDebug("onRewardedVideoCompleted");

                // The reward is reported as amount 0 of type ITEM, whatever the MoPub reward
                // holds.
                onRewardedAdGranted(0, RewardType.ITEM);
            }

        });
    }

    /**
     * Consent values come from getCommonInstance, so a subclass that overrides it changes their
     * source too.
     */
    public DataConsent.Status getDataConsentStatus() {
        return getCommonInstance().getDataConsentStatus();
    }

    @Override
    protected void onDataConsentStatusChange(DataConsent.Status oldStatus, DataConsent.Status newStatus) {
        super.onDataConsentStatusChange(oldStatus, newStatus);
    }

    public boolean autoConfirmDataConsentOptIn() {
        return true;
    }

    public DataConsent.Type getDataConsentGivenType() {
        return getCommonInstance().getDataConsentGivenType();
    }

    public DataConsent.Type getRecommendedDataConsentType() {
        return getCommonInstance().getRecommendedDataConsentType();
    }

    private void fetchAd() {
        if (!m_initialized) {
            return;
        }

        if (m_isShowing) {
            logDebug("Ad is showing. Ignore ad load call.");
            return;
        }

        // always check if the ad is still available
        try {
            // Drops a stale ready flag when the library no longer holds the video, so the next
            // block requests a new one.
            if (m_isReady) {
                if (!MoPubRewardedVideos.hasRewardedVideo(adUnitId)) {
                    m_isReady = false;
                    onRewardedAdUnavailable(Placement.ANY);
                }
            }
        } catch (Exception e) {
            logError("exception in MoPub", e);
        } catch (Error e) {
            logError("error in MoPub", e);
        }

        // Example: after a load failure m_isStateKnown is true and m_isReady false, so a load
        // starts; a second call before the result sees m_isStateKnown false and does nothing.
        if (m_isStateKnown && !m_isReady && m_initialized) {
            try {
                // Cleared before the request, so overlapping calls are ignored until a listener
                // callback sets it again.
                m_isStateKnown = false;
                onRewardedAdLoading();
                if (getCommonInstance().isNetworkAvailable()) {
                    configureMediationSettings();
                    MoPubRewardedVideos.loadRewardedVideo(adUnitId);
                } else {
                    // Without a network no request is made; the state is marked known so a later
                    // networkIsConnected can fetch.
                    m_isStateKnown = true;
                    onRewardedAdUnavailable(Placement.ANY);
                }
            } catch (Exception e) {
                logError("exception in MoPub", e);
            } catch (Error e) {
                logError("error in MoPub", e);
            }
        }
    }

    /**
     * On resume a ready ad is withdrawn if the library lost it or the network is down; no new load
     * is started here.
     */
    @Override
    public void activityOnResume(Activity activity) {
        super.activityOnResume(activity);
        try {
            if (m_isReady) {
                if (!MoPubRewardedVideos.hasRewardedVideo(adUnitId) || !getCommonInstance().isNetworkAvailable()) {
                    m_isReady = false;
                    onRewardedAdUnavailable(Placement.ANY);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows only when configured, with a foreground activity and a ready ad; every other path
     * reports a failure to the placement, and the not-ready path also starts a fetch.
     */
    public void showRewardedAd(RewardCallback rewardCallback, final Placement placement) {
        initCallbacks(rewardCallback, placement);

        if (m_isConfigured) {
            try {
                final Activity foregroundActivity = Enhance.getForegroundActivity();

                if ((foregroundActivity != null) && m_isReady) {
                    logDebug("rewarded: show");
                    m_shownPlacement = placement;

                    foregroundActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                m_isShowing = true;
                                // The ad is reported unavailable and m_isReady cleared before
                                // showing, so other placements see no ad, and the m_isShowing
                                // guard holds until close or a playback error.
                                onRewardedAdUnavailable(Placement.ANY);
                                onRewardedAdShowing(placement);
                                m_isReady = false;
                                MoPubRewardedVideos.showRewardedVideo(adUnitId);
                            } catch (Exception e2) {
                                logError("exception in MoPub: " + e2.toString(), e2);
                                m_isShowing = false;
                                onRewardedAdFailedToShow(placement);
                                reloadAdScheduler.scheduleNextAttempt();
                            } catch (Error e2) {
                                logError("error in MoPub: " + e2.toString(), e2);
                                m_isShowing = false;
                                onRewardedAdFailedToShow(placement);
                                reloadAdScheduler.scheduleNextAttempt();
                            }
                        }
                    });
                } else {
                    fetchAd();
                    logDebug("no rewarded ad is currently available");
                    onRewardedAdFailedToShow(placement);
                }
            } catch (Exception e) {
                logError("exception showing MoPub rewarded ad: " + e.toString(), e);
                onRewardedAdFailedToShow(placement);
            } catch (Error e) {
                logError("error showing MoPub rewarded ad: " + e.toString(), e);
                onRewardedAdFailedToShow(placement);
            }
        } else {
            logDebug("not configured");
            onRewardedAdFailedToShow(placement);
        }
    }

    public void networkIsConnected() {
        // Reloads only when idle without an ad: configured, initialized, no load pending and
        // nothing ready; the retry count is reset first.
        if (m_isConfigured && m_isStateKnown && !m_isReady && m_initialized) {
            logDebug("[Rewarded] networkIsConnected");
            reloadAdScheduler.reset();
            fetchAd();
        }
    }


    public void forceHide() {
    }


    @Override
    public boolean isAvailable(Placement placement) {
        boolean available = false;

        try {
            if (m_isConfigured) {
                // Requires both the local flag and the library's check; anything thrown by the
                // library leaves the result false.
                available = m_isReady && MoPubRewardedVideos.hasRewardedVideo(adUnitId);
            }
        } catch (Exception e) {
        } catch (Error e) {
        }

        return available;
    }

    /**
     * Every consent, network and scheduler access in this class goes through here, so overriding
     * it switches them all at once.
     */
    protected CommonMoPub getCommonInstance() {
        return CommonMoPub.getInstance();
    }

    /**
     * Called just before each load request; empty here, overridden to push extra settings.
     */
    protected void configureMediationSettings() {
    }

    @Override
    public String getSdkId() {
        return "mopub";
    }

    @Override
    public String getSdkName() {
        return "MoPub";
    }

    @Override
    public String getSdkVersion() {
        return "5.18.0";
    }

    @Override
    public boolean requiresDataConsent() {
        return true;
    }

}
