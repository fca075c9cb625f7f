/*
 * Wraps an Ogury opt-in video ad unit as a rewarded ad source for Enhance. The constructor builds
 * the unit and a retry scheduler, and loading begins once Ogury reports it is initialized. Loads
 * go through fetchAd, which runs adUnit.load() on the UI thread. The SDK callback object then sets
 * the shared flags m_isLoaded, m_isReady and m_isStateKnown and reports readiness or
 * unavailability to the base class. Failed loads hand retries to the scheduler, whose onReloadAd
 * calls fetchAd again, while a post-close timer and lastAdShowTimestamp keep at least
 * MIN_DELAY_BETWEEN_ADS between ads; lifecycle hooks pause and restart loading.
 */
package com.sysafen.thirdparty.rewarded;

import android.app.Activity;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;
import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardCallback;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardType;
import com.sysafen.thirdparty.common.CommonOgury;

import io.presage.common.AdConfig;
import io.presage.common.network.models.RewardItem;
import io.presage.interstitial.optinvideo.PresageOptinVideo;
import io.presage.interstitial.optinvideo.PresageOptinVideoCallback;

import java.util.Timer;
import java.util.TimerTask;

public class RewardedOgury extends RewardedAdSdk {
    /**
     * Created only in the constructor when Ogury is enabled and configured, and stays null
     * otherwise, which isAvailable and showRewardedAd check before using it.
     */
    private PresageOptinVideo adUnit;
    private String adUnitId;
    /**
     * Set once by initialize() and never cleared; fetchAd refuses to load until it is true.
     */
    private boolean m_isInitialized;

    /**
     * True only while a loaded ad may be shown right now: a load has finished and no post-close
     * delay timer is pending. Cleared when a show starts or a load fails.
     */
    private boolean m_isReady;
    /**
     * Set by onAdLoaded and cleared on show or on a failed load; unlike m_isReady it stays set
     * while the post-close delay holds the ad back.
     */
    private boolean m_isLoaded;
    private boolean m_isShowing;
    /**
     * Cleared as soon as a load is scheduled or started, so other fetch paths back off; the load
     * outcome callbacks set it back.
     */
    private boolean m_isStateKnown = true;  // initialized and not loading

    /**
     * Set only after the scheduler, ad unit and callback were built without throwing.
     */
    private boolean m_isConfigured;

    // while set, a loaded ad is held back until the delay after the last close has passed
    private Timer m_delayCompletionTimer;

    // minimum time between two shown ads; the last shown timestamp is tracked here
    private final long MIN_DELAY_BETWEEN_ADS = 11000;
    /**
     * Wall-clock milliseconds of the last accepted show request; the initial 0 makes the first
     * delay check pass, since the difference is then the full current time.
     */
    private long lastAdShowTimestamp = 0;

    /**
     * Drives retries after failed loads or shows; reset when an ad becomes ready and on pause.
     */
    private CommonOgury.ReloadAdScheduler reloadAdScheduler;

    /**
     * Records in activityOnPause whether a retry was pending, so activityOnResume knows whether to
     * restart loading.
     */
    private boolean restartAdSchedulerWhenResume;

    /**
     * Remaining retry wait captured at pause time, in milliseconds.
     */
    private long adLoadDelayWhenResume;

    /**
     * After MIN_DELAY_BETWEEN_ADS (11000 ms) this clears the timer field, on the UI thread when an
     * activity is in the foreground, so onAdLoaded stops holding ads back. It also
     * reports ready if a load finished in the meantime.
     */
    private void detectShowDelayCompletion()
    {
        logDebug("Start show delay detection");
        // A new Timer per call, which its task cancels when it fires so the timer thread ends; the
        // local copy is needed because the field may be nulled or replaced by a later call.
        final Timer timer = new Timer();
        m_delayCompletionTimer = timer;
        m_delayCompletionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                // Timer tasks run on the timer's background thread, so the state change is posted
                // to the UI thread when an activity exists, and applied directly on the timer
                // thread when none is in the foreground.
                final Activity activity = Enhance.getForegroundActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            logDebug("On detection complete [isLoaded: " + m_isLoaded + "]");
                            m_delayCompletionTimer = null;
                            // Example: an ad closes at t=0 and the next one loads at t=3000, so
                            // onAdLoaded holds it back; at t=11000 this branch marks it ready and
                            // reports it.
                            if (m_isLoaded) {
                                m_isReady = true;
                                onRewardedAdReady(Placement.ANY);
                            }
                        }
                    });
                } else {
                    m_delayCompletionTimer = null;
                    if (m_isLoaded) {
                        m_isReady = true;
                        onRewardedAdReady(Placement.ANY);
                    }
                }
            }
        }, MIN_DELAY_BETWEEN_ADS);
    }

    Placement m_shownPlacement = Placement.NEUTRAL;

    public RewardedOgury() {
        adUnitId = getStringMetadata("fgl.ogury.rewarded.ad_unit_id");

        // All three checks must pass, otherwise the scheduler, ad unit and Ogury listener are
        // never set up and m_isConfigured stays false.
        if (Enhance.getBooleanMetadata("fgl.ogury.rewarded.enabled") && CommonOgury.getInstance()!=null && CommonOgury.getInstance().isConfigured()) {
            try {
                // Retries without a practical limit, each after the same delay since the
                // multiplier is 1; onReloadAd re-enters fetchAd(), which does nothing while an ad
                // is held or a load is in flight.
                reloadAdScheduler = new CommonOgury.ReloadAdScheduler.Builder()
                        .setMaxReloads(Integer.MAX_VALUE)
                        .setStartReloadDelay(0)
                        .setReloadDelay(90000) // 1.5 minute
                        .setNextDelayMultiplier(1) // 1: amount stays the same
                        .setListener(new CommonOgury.ReloadAdScheduler.ReloadAdSchedulerListener() {
                            @Override
                            public void onMaxReloadAttemptsReached() {
                                logDebug("[Rewarded] ReloadAdScheduler -> maxReloadAttemptsReached");
                            }

                            @Override
                            public void onReloadAd() {
                                logDebug("[Rewarded] ReloadAdScheduler -> reloadAd");
                                fetchAd();
                            }
                        })
                        .build();

                AdConfig config = new AdConfig(adUnitId);
                adUnit = new PresageOptinVideo(Enhance.getForegroundActivity(), config);
                adUnit.setOptinVideoCallback(adUnitListener);

                logDebug("configured");

                m_isConfigured = true;

                // Covers Ogury having finished initializing before this adapter was built;
                // initialize() ignores repeat calls, so the listener below firing as well does no
                // harm.
                if (CommonOgury.getInstance().isInitialized()) {
                    initialize();
                }

                CommonOgury.getInstance().setRewardedListener(new CommonOgury.AdListener() {
                    @Override
                    public void onInitialize() {
                        initialize();
                    }
                });
            } catch (Exception e) {
                // Errors are caught as well as exceptions, such as a linkage error from the SDK; a
                // throw before m_isConfigured is set leaves the adapter unconfigured.
                logError("exception configuring Ogury", e);
            }catch (Error e) {
                logError("error configuring Ogury", e);
            }
        } else {
            logDebug("interstitials not configured");
        }
    }

    @Override
    public String getSdkId() { return "ogury"; }

    @Override
    public String getSdkName() { return "Ogury"; }

    @Override
    public String getSdkVersion() { return "3.0.32-3.0.16"; }


    /**
     * Immediate load request: delegates to the boolean overload with the in-flight guard enforced.
     */
    private void fetchAd()
    {
        fetchAd(false);
    }

    /**
     * Delayed load: reserves the loading slot by clearing m_isStateKnown before the wait, so other
     * callers back off; after delay ms it calls fetchAd(true), which skips the guard this method
     * already claimed. With no foreground activity at that time the slot is released and nothing
     * loads.
     */
    private void fetchAd(long delay)
    {
        if(!m_isStateKnown) {
            logDebug("[Rewarded] loading in progress...");
            return;
        }

        m_isStateKnown = false;

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                final Activity activity = Enhance.getForegroundActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fetchAd(true);
                        }
                    });
                } else {
                    m_isStateKnown = true;
                }
            }
        }, delay);

    }

    /**
     * Starts a load only if initialized, nothing is held and no load is in flight;
     * bypassStateCheck is true only when the caller already cleared m_isStateKnown itself. The
     * load's outcome arrives later through adUnitListener.
     */
    private void fetchAd(boolean bypassStateCheck)
    {
        if(!m_isInitialized) {
            logDebug("[Rewarded] Ogury must be initialized before fetching ad.");
            // Release the slot that the delayed caller reserved, since no later fetch could pass
            // the guard otherwise.
            if (bypassStateCheck) m_isStateKnown = true;
            return;
        }

        if(m_isReady || m_isLoaded) {
            logDebug("[Rewarded] already loaded");
            return;
        }

        if(!bypassStateCheck && !m_isStateKnown) {
            logDebug("[Rewarded] loading in progress...");
            return;
        }

        try
        {
            // The slot is claimed before posting to the UI thread, so calls made before the
            // runnable runs already see a load in progress.
            m_isStateKnown = false;

            final Activity activity = Enhance.getForegroundActivity();
            // With no foreground activity this throws a NullPointerException, caught below, which
            // releases the slot and schedules a retry.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        onRewardedAdLoading();

                        adUnit.load();
                    }
                    catch (Exception e) {
                        logError("exception in Ogury: " + e.toString(), e);
                    }
                    catch (Error e) {
                        logError("error in Ogury " + e.toString(), e);
                    }
                }
            });
        } catch (Exception e) {
            logError("exception in Ogury: ", e);
            m_isStateKnown = true;
            reloadAdScheduler.scheduleNextAttempt();
        }
        catch (Error e) {
            logError("error in Ogury: ", e);
        }
    }

    /**
     * Ogury calls these as the ad unit loads, shows and closes; the load outcomes update the
     * shared flags and report to the base class.
     */
    private PresageOptinVideoCallback adUnitListener = new PresageOptinVideoCallback() {
        @Override
        public void onAdAvailable()
        {
            logDebug("[RewardedAd] onAdAvailable");
        }

        @Override
        public void onAdClosed()
        {
            logDebug("[RewardedAd] onAdClosed");
            // Order matters: completion is reported, then the delay timer starts before the reload
            // is queued 1000 ms later, so an ad loading within the next 11000 ms is held back by
            // onAdLoaded.
            m_isShowing = false;
            onRewardedAdCompleted();
            detectShowDelayCompletion();
            fetchAd(1000);
        }

        @Override
        public void onAdDisplayed()
        {
            logDebug("[RewardedAd] onAdDisplayed");
        }

        @Override
        public void onAdError(final int errorCode)
        {
            logDebug("[RewardedAd] onAdError [errorCode: " + errorCode + "]");

            // Clears every state flag, including the showing flag, so an error during display also
            // ends the shown state and lets loading restart.
            m_isReady = false;
            m_isLoaded = false;
            m_isStateKnown = true;
            m_isShowing = false;

            onRewardedAdUnavailable(Placement.ANY);
            reloadAdScheduler.scheduleNextAttempt();
        }

        @Override
        public void onAdLoaded()
        {
            logDebug("[RewardedAd] onAdLoaded");

            final Activity activity = Enhance.getForegroundActivity();
            if (activity != null)
            {
                // State is changed on the UI thread here when an activity is in the foreground,
                // while the other callbacks change it directly.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_isLoaded = true;
                        m_isStateKnown = true;
                        // A pending delay timer means an ad closed less than 11000 ms ago; the new
                        // ad stays loaded but unavailable until detectShowDelayCompletion marks it
                        // ready.
                        if (m_delayCompletionTimer == null) {
                            m_isReady = true;
                            onRewardedAdReady(Placement.ANY);
                            reloadAdScheduler.reset();
                        } else {
                            m_isReady = false;
                            onRewardedAdUnavailable(Placement.ANY);
                        }
                    }
                });
            }
            else
            {
                // Same transition as the UI-thread branch, applied directly on the calling thread.
                m_isLoaded = true;
                m_isStateKnown = true;
                if (m_delayCompletionTimer == null) {
                    m_isReady = true;
                    onRewardedAdReady(Placement.ANY);
                    reloadAdScheduler.reset();
                } else {
                    m_isReady = false;
                    onRewardedAdUnavailable(Placement.ANY);
                }
            }
        }

        @Override
        public void onAdNotAvailable()
        {
            logDebug("[RewardedAd] onAdNotAvailable");
            m_isLoaded = false;
            m_isStateKnown = true;

            m_isReady = false;
            onRewardedAdUnavailable(Placement.ANY);
            reloadAdScheduler.scheduleNextAttempt();
        }

        @Override
        public void onAdNotLoaded()
        {
            logDebug("[RewardedAd] onAdNotAvailable");
            // Handled exactly like onAdNotAvailable: flags cleared, unavailability reported and a
            // retry scheduled.
            m_isLoaded = false;
            m_isStateKnown = true;

            m_isReady = false;
            onRewardedAdUnavailable(Placement.ANY);
            reloadAdScheduler.scheduleNextAttempt();
        }

        @Override
        public void onAdRewarded(RewardItem rewardItem)
        {
            logDebug("[RewardedAd] onAdRewarded");
            // The reward is reported with amount 0 and type ITEM; the RewardItem contents are not
            // read.
            onRewardedAdGranted(0, RewardType.ITEM);
        }
    };

    //region Lifecycle

    @Override
    public void activityOnPause(Activity activity)
    {
        super.activityOnPause(activity);

        try {
            // Example: a 90000 ms reload delay with 30000 ms since the last attempt started stores
            // 60000 ms, and activityOnResume then fetches after 64000 ms.
            restartAdSchedulerWhenResume = reloadAdScheduler.isActive();
            adLoadDelayWhenResume = (restartAdSchedulerWhenResume)
                    ? reloadAdScheduler.getReloadDelay() - reloadAdScheduler.getMillisFromStartedLastAttempt()
                    : 0;
            logDebug("[Rewarded] Should pause reloadAdScheduler and restart in onResume?: " + restartAdSchedulerWhenResume);
            // Stops retries while in the background; the stored delay takes their place on resume.
            reloadAdScheduler.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void activityOnResume(Activity activity)
    {
        super.activityOnResume(activity);

        try {
            // Restarts only when a retry was pending at pause time and nothing is loaded, held or
            // loading; 4000 ms are added to the stored remaining wait.
            if (m_isConfigured
                    && m_isInitialized
                    && !m_isReady
                    && !m_isLoaded
                    && m_isStateKnown
                    && restartAdSchedulerWhenResume) {

                logDebug("[Rewarded] Restart paused reloadAdScheduler [onResume] with stored delay: " + adLoadDelayWhenResume);
                fetchAd(adLoadDelayWhenResume + 4000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void networkIsConnected() {
        // Loads only when idle with no ad and no retry pending, so an active retry cycle is left
        // to the scheduler.
        if (!m_isShowing
                && m_isInitialized
                && m_isConfigured
                && m_isStateKnown
                && !m_isReady
                && !m_isLoaded
                && !reloadAdScheduler.isActive()) {
            logDebug("[Rewarded] networkIsConnected: load interstitial ad");
            reloadAdScheduler.reset();
            fetchAd(2000);
        }
    }

    //endregion

    // initialize should be called after Ogury itself is initialized
    private void initialize()
    {
        // Guards against both constructor paths, the direct call and the Ogury listener, running.
        if(m_isInitialized)
            return;

        m_isInitialized = true;

        fetchAd();
    }

    @Override
    public boolean isAvailable(Placement placement) {
        boolean isAvailable = false;
        try {
            long timeSinceLastAdShown = System.currentTimeMillis() - lastAdShowTimestamp;

            // Needs the adapter's own ready flag, the SDK's isLoaded and at least 11000 ms since
            // the last show; anything thrown while checking yields false.
            isAvailable = m_isConfigured
                    && m_isInitialized
                    && m_isReady
                    && adUnit != null
                    && adUnit.isLoaded()
                    && timeSinceLastAdShown >= MIN_DELAY_BETWEEN_ADS;
        } catch (Exception e) {
        } catch (Error e) {
        }

        return isAvailable;
    }

    @Override
    public void forceHide() { }

    @Override
    public void showRewardedAd(final RewardCallback rewardCallback, final Placement placement) {
        // Callbacks are registered first so that even the not-configured failure below reaches the
        // caller.
        initCallbacks(rewardCallback, placement);

        if (!m_isConfigured) {
            logDebug("not configured");
            onRewardedAdFailedToShow(placement);
            return;
        }

        try {
            final Activity activity = Enhance.getForegroundActivity();

            // Example: last show at t=0 and a request at t=5000 gives 5000 < 11000, so it fails
            // without touching the ad; at t=12000 the timestamp moves to 12000 before the load
            // checks below.
            if(m_isReady) {
                long currentTimestampMs = System.currentTimeMillis();
                long timeSinceLastAdShown = currentTimestampMs - lastAdShowTimestamp;

                if (timeSinceLastAdShown < MIN_DELAY_BETWEEN_ADS) {
                    logDebug("Ogury requires min 50sec delay between ads, but is: " + timeSinceLastAdShown + "ms");
                    onRewardedAdFailedToShow(placement);
                    return;
                }

                lastAdShowTimestamp = currentTimestampMs;
            }

            if (m_isReady && adUnit != null && adUnit.isLoaded())
            {
                logDebug("rewarded: show");

                m_shownPlacement = placement;
                // Flags are cleared before posting to the UI thread, so a second call made before
                // the runnable runs finds nothing ready.
                m_isReady = false;
                m_isLoaded = false;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      try {
                            m_isShowing = true;

                            onRewardedAdShowing(placement);
                            // Once showing is reported, the adapter reports itself unavailable for
                            // every placement, matching the flags cleared above.
                            onRewardedAdUnavailable(Placement.ANY);
                            adUnit.show();
                        } catch (Exception e) {
                            logError("exception in Ogury", e);
                            m_isShowing = false;
                            onRewardedAdFailedToShow(placement);
                            reloadAdScheduler.scheduleNextAttempt();
                        }catch (Error e) {
                            logError("error in Ogury", e);
                            m_isShowing = false;
                            onRewardedAdFailedToShow(placement);
                            reloadAdScheduler.scheduleNextAttempt();
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Reached for failures on the calling thread, such as a null foreground activity when
            // posting the show.
            logError("exception showing Ogury rewarded ad: " + e.toString() ,e);
            onRewardedAdFailedToShow(placement);
            reloadAdScheduler.scheduleNextAttempt();
        }catch (Error e) {
            logError("error showing Ogury rewarded ad: " + e.toString(), e);
            onRewardedAdFailedToShow(placement);
        }
    }
}
