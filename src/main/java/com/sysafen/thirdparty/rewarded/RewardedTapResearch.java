/*
 * Adapts the TapResearch survey wall to the RewardedAdSdk contract: it loads a placement, reports
 * readiness for both ANY and SURVEY_PLACEMENT, shows the wall, and turns the reward callback into
 * grant and completion events. initializeSdkImpl must succeed first, because every fetch path
 * returns early while m_isConfigured is false. Loads go through fetchPlacement(boolean), which is
 * guarded by m_isStateKnown so only one request runs at a time. Unavailable results are retried
 * through the delayed fetchPlacement(long). The reward can arrive before or after the wall is
 * dismissed, so the reward listener and onSurveyWallDismissed share m_tmpRewardGranted and m_timer
 * to decide which of them finishes the flow.
 */
package com.sysafen.thirdparty.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import co.enhance.core.DataConsent;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;
import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardCallback;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardType;
import com.sysafen.thirdparty.common.CommonTapResearch;
import com.tapr.sdk.PlacementListener;
import com.tapr.sdk.RewardListener;
import com.tapr.sdk.SurveyListener;
import com.tapr.sdk.TRPlacement;
import com.tapr.sdk.TRReward;
import com.tapr.sdk.TapResearch;

import java.util.Timer;
import java.util.TimerTask;

public class RewardedTapResearch extends RewardedAdSdk {
    private TRPlacement mPlacement;
    private String m_advertisingId;
    /**
     * m_isStateKnown starts true and is false while a load request or a scheduled retry is
     * pending. m_isReady is true only between a successful load and the next show.
     */
    private boolean m_isConfigured, m_isReady, m_isStateKnown = true;
    /**
     * Non-null only after the wall was dismissed without a reward, while the adapter waits up to
     * 14 s for the reward callback.
     */
    private Timer m_timer;
    private ProgressBar preloader;
    private LinearLayout preloaderContainer;
    /**
     * Set when the reward arrives before the wall is dismissed, so the dismissal handler can grant
     * it at once instead of waiting.
     */
    private boolean m_tmpRewardGranted;
    /**
     * Read from metadata and trimmed; rewards carrying a different placement identifier are
     * ignored by the reward listener.
     */
    private String placementIdentifier;
    /**
     * Caps the delayed retries that follow an unavailable wall. Only fetchPlacement(long) counts
     * against it, so with 6 the seventh delayed call since the last successful load returns at once.
     */
    private int maxLoadAttempts = 6;
    /**
     * Reset to 0 only when a placement with an available wall loads.
     */
    private int currentLoadAttempts = 0;
    /**
     * Bound to the main looper so work from timer threads, both retries and the post-dismissal
     * timeout, runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Placement m_shownPlacement = Placement.NEUTRAL;

    @Override
    protected void initializeSdkImpl() {
        placementIdentifier = getStringMetadata("co.enhance.rewarded.placement_identifier");

        // Any missing prerequisite leaves m_isConfigured false, so every later fetch and show
        // returns early.
        if (placementIdentifier == null || CommonTapResearch.getInstance() == null || !CommonTapResearch.getInstance().isConfigured() ||
            !getBooleanMetadata("fgl.tapresearch.rewarded_enable")) {
            logDebug("not configured");
            return;
        }

        try {
            placementIdentifier = placementIdentifier.trim();
            // The listener is registered before the first fetch so that rewards for this placement
            // reach this adapter.
            CommonTapResearch.getInstance().setRewardedAdTapResearchRewardListener(tapResearchRewardListener);
            logDebug("configured");
            // Must be set before fetchPlacement(), which returns without loading while the adapter
            // is unconfigured.
            m_isConfigured = true;
            fetchPlacement();
        } catch (Exception e) {
            logDebug("exception configuring TapResearch: " + e.toString());
            e.printStackTrace();
        } catch (Error e) {
            logDebug("error configuring TapResearch: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Schedules a load after mSecsFetchTime milliseconds. This is the only path counted against
     * maxLoadAttempts.
     */
    private void fetchPlacement(final long mSecsFetchTime) {
        if (currentLoadAttempts + 1> maxLoadAttempts) {
            logDebug("[Rewarded] Max load attempts reached.");
            return;
        }
        // The attempt is counted before the in-progress check, so a call refused just below still
        // uses one.
        currentLoadAttempts++;

        if (!m_isStateKnown) {
            logDebug("[Rewarded] loading in progress...");
            return;
        }
        // Clearing the flag now makes other non-forced fetches return while the delay runs; the
        // delayed call passes true to get past this same flag.
        m_isStateKnown = false;

        // TimerTask runs on a background thread, so the fetch is moved to the UI thread through
        // the main-looper handler, which works with or without a foreground activity.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Each retry gets its own Timer, which is cancelled when it fires so its thread
                // ends.
                timer.cancel();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fetchPlacement(true);
                    }
                });
            }
        }, mSecsFetchTime);
    }

    private void fetchPlacement() {
        fetchPlacement(false);
    }

    /**
     * forceStateKnown lets the delayed retry start even though fetchPlacement(long) has already
     * cleared m_isStateKnown.
     */
    private void fetchPlacement(boolean forceStateKnown) {
        if (!m_isConfigured) {
            logDebug("[Rewarded] TapResearch must be initialized before fetching ad.");
            return;
        }
        if (m_isReady) {
            logDebug("[Rewarded] already loaded");
            return;
        }
        if (!forceStateKnown && !m_isStateKnown) {
            logDebug("[Rewarded] loading in progress...");
            return;
        }
        m_isStateKnown = false;

        TapResearch.getInstance().initPlacement(placementIdentifier, new PlacementListener() {
            @Override
            public void onPlacementReady(TRPlacement placement) {
                // A null placement, a placement code of -1 or no available wall all count as
                // unavailable.
                if (placement == null || placement.getPlacementCode() == -1 || !placement.isSurveyWallAvailable()) {
                    logDebug("onSurveyNotAvailable");
                    m_isReady = false;
                    // The flag is restored before the retry because fetchPlacement(long) returns
                    // while it is false. If the first load and the six delayed retries all come
                    // back unavailable, the next retry is refused and no further one is scheduled.
                    m_isStateKnown = true;

                    onRewardedAdUnavailable(Placement.ANY);
                    onRewardedAdUnavailable(Placement.SURVEY_PLACEMENT);

                    // Not ready, let's wait 4 seconds before fetching again.
                    fetchPlacement(4000);
                } else {
                    logDebug("onSurveyAvailable");
                    // Success clears the retry count, so the next run of failures gets the full
                    // cap again.
                    currentLoadAttempts = 0;
                    mPlacement = placement;
                    m_isReady = true;
                    m_isStateKnown = true;

                    onRewardedAdReady(Placement.ANY);
                    onRewardedAdReady(Placement.SURVEY_PLACEMENT);
                }
            }
        });
    }

    /**
     * Handles rewards routed from CommonTapResearch. A null reward is treated as belonging to this
     * placement.
     */
    private RewardListener tapResearchRewardListener = new RewardListener() {
        @Override
        public void onDidReceiveReward(TRReward reward) {
            if (reward == null || placementIdentifier.equals(reward.getPlacementIdentifier())) {
                logDebug("onDidReceiveReward [placementIdentifier: " + (reward != null ? reward.getPlacementIdentifier() : null) + "]");
                // A live m_timer means the wall was already dismissed and the 14 s wait is
                // running, so this callback ends the flow itself: it stops the timer, grants,
                // removes the overlay, completes and reloads.
                if (m_timer != null) {
                    m_timer.cancel();
                    m_timer = null;

                    applyReward();
                    removePreloader();

                    onRewardedAdCompleted();
                    fetchPlacement();
                } else {
                    // Before dismissal only the flag is set; onSurveyWallDismissed grants the
                    // reward when the wall closes.
                    m_tmpRewardGranted = true;
                }
            }
        }
    };

    @Override
    public boolean requiresDataConsent() {
        return CommonTapResearch.getInstance().requiresDataConsent();
    }

    @Override
    protected void onDataConsentStatusChange(DataConsent.Status oldConsentStatus, DataConsent.Status newConsentStatus) {
    }

    @Override
    public boolean autoConfirmDataConsentOptIn() {
        return CommonTapResearch.getInstance().autoConfirmDataConsentOptIn();
    }

    @Override
    public DataConsent.Type getRecommendedDataConsentType() {
        return CommonTapResearch.getInstance().getRecommendedDataConsentType();
    }

    private void applyReward() {
        // The flag is cleared first so one reward is never granted again on a later dismissal. The
        // grant is always amount 0 of type ITEM.
        m_tmpRewardGranted = false;
        onRewardedAdGranted(0, RewardType.ITEM);
    }

    /**
     * Covers the foreground activity with a full-screen, semi-transparent black overlay and a
     * centered spinner. The empty click listener consumes taps so they don't reach the views
     * below. Nothing is added when there is no foreground activity.
     */
    private void addPreloader() {
        Activity activity = Enhance.getForegroundActivity();
        if (activity != null) {
            try {
                preloaderContainer = new LinearLayout(activity);
                LinearLayout.LayoutParams containerLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                preloaderContainer.setGravity(Gravity.CENTER);
                preloaderContainer.setBackgroundColor(0xAA000000);
                preloaderContainer.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                    }
                });
                preloader = new ProgressBar(activity);
                preloaderContainer.addView(preloader);
                activity.addContentView(preloaderContainer, containerLp);
            } catch (Exception e) {
                logError("exception in TapResearch", e);
            } catch (Error e) {
                logError("error in TapResearch", e);
            }
        }
    }

    /**
     * Detaches the overlay from its parent and drops both references. It does nothing when no
     * overlay exists.
     */
    private void removePreloader() {
        try {
            if (preloaderContainer != null) {
                ((ViewGroup) preloaderContainer.getParent()).removeView(preloaderContainer);
                preloaderContainer = null;
                preloader = null;
            }
        } catch (Exception e) {
            logError("exception in TapResearch: " + e.toString(), e);
        } catch (Error e) {
            logError("error in TapResearch: " + e.toString(), e);
        }
    }

    @Override
    public void showRewardedAd(RewardCallback callbacks, final Placement placement) {
        // Callbacks are bound first so the failure callbacks below reach this caller.
        initCallbacks(callbacks, placement);

        if (!m_isConfigured) {
            logDebug("not configured");
            onRewardedAdFailedToShow(placement);
            return;
        }

        try {
            final Activity adActivity = Enhance.getForegroundActivity();
            // Besides the flags, the placement must still report an available wall and an activity
            // must be in the foreground. Otherwise the caller gets both an unavailable and a
            // failed-to-show event.
            if (adActivity == null || !m_isReady || mPlacement == null || !mPlacement.isSurveyWallAvailable()) {
                onRewardedAdUnavailable(placement);
                logDebug("no rewarded ad is currently available");
                onRewardedAdFailedToShow(placement);
                return;
            }

            m_shownPlacement = placement;
            logDebug("rewarded: show");

            // Readiness is cleared before the wall opens, so isAvailable reports false and the
            // fetchPlacement() after the show is not refused as already loaded.
            m_isReady = false;
            onRewardedAdShowing(placement);
            onRewardedAdUnavailable(Placement.ANY);
            onRewardedAdUnavailable(Placement.SURVEY_PLACEMENT);

            mPlacement.showSurveyWall(new SurveyListener() {
                public void onSurveyWallOpened() {
                    logDebug("onSurveyWallOpened");
                }

                public void onSurveyWallDismissed() {
                    logDebug("onSurveyWallDismissed");

                    // The reward callback can arrive before the wall is dismissed; if it
                    // hasn't yet, wait for it behind a preloader
                    if (m_tmpRewardGranted) {
                        applyReward();
                        onRewardedAdCompleted();
                        fetchPlacement();
                        return;
                    }

                    // No reward yet, so the overlay blocks input for up to 14000 ms. If the reward
                    // listener finds m_timer set first, it finishes the flow; otherwise the task
                    // below completes without a grant.
                    addPreloader();
                    m_timer = new Timer();
                    m_timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Clearing m_timer here means a reward arriving afterwards
                                        // only sets m_tmpRewardGranted, which the next dismissal
                                        // then grants.
                                        if (m_timer != null) m_timer.cancel();
                                        m_timer = null;
                                        removePreloader();
                                        onRewardedAdCompleted();
                                        fetchPlacement();
                                    }
                                });
                        }
                    }, 14000);
                }
            });

        } catch (Exception e) {
            logError("exception showing TapResearch rewarded ad", e);
            onRewardedAdFailedToShow(placement);
        } catch (Error e) {
            logError("error showing TapResearch rewarded ad", e);
            onRewardedAdFailedToShow(placement);
        }
    }

    @Override
    public void activityOnResume(Activity activity) {
        super.activityOnResume(activity);
    }

    @Override
    public void advertisingIdObtained(String advertisingId) {
        m_advertisingId = advertisingId;
    }

    @Override
    public void forceHide() {
    }

    @Override
    public boolean isAvailable(Placement placement) {
        try {
            // The placement argument is ignored. Any throwable from the placement query counts as
            // unavailable.
            return m_isConfigured && m_isReady && mPlacement != null && mPlacement.isSurveyWallAvailable();
        } catch (Exception e) {
            return false;
        } catch (Error e) {
            return false;
        }
    }

    @Override
    public String getSdkName() {
        return "TapResearch";
    }

    @Override
    public String getSdkVersion() {
        return "2.0.9";
    }

    @Override
    public String getSdkId() {
        return "tapresearch";
    }
}
