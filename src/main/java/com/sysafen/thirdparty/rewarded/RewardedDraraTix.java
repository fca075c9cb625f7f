/*
 * Adapts a DraraTix rewarded placement to the RewardedAdSdk callbacks used by the Enhance layer.
 * Setup reads metadata and, when the shared CommonDraraTix setup is configured, builds a retry
 * scheduler and registers for the shared SDK's initialization event; the first load starts only
 * after that event arrives. Every load goes through fetchAd, whose guards on m_isStateKnown,
 * m_isReady and m_isShowing keep at most one request pending. The placement listener turns each
 * SDK result into ready, unavailable, reward, completion or failure notifications. After a close
 * or display error it requests the next ad, and after an unavailable result it hands retries to
 * the scheduler.
 */
package com.sysafen.thirdparty.rewarded;

import android.app.Activity;

import co.enhance.core.DataConsent;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;
import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardCallback;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardType;
import com.sysafen.thirdparty.common.CommonDraraTix;
import com.draratix.android.sdk.core.DraraTix;
import com.draratix.android.sdk.core.DraraTixErrors;
import com.draratix.android.sdk.placement.PlacementListener;
import com.draratix.android.sdk.placement.RewardedPlacementListener;

import org.jetbrains.annotations.NotNull;

public class RewardedDraraTix extends RewardedAdSdk {

    /**
     * Placement passed to the latest showRewardedAd call, kept so onAdDisplayError can report the
     * failure against it.
     */
    private Placement m_shownPlacement = Placement.NEUTRAL;

    /**
     * True while no load request is pending; fetchAd sets it false and both availability callbacks
     * set it true again, so a second load cannot start while one is outstanding.
     */
    private boolean m_isStateKnown = true;
    private boolean m_isConfigured;
    private boolean m_initialized;
    private boolean m_isReady;
    private boolean m_isShowing;

    /**
     * Created only in initializeSdkImpl after all checks pass, so it stays null on an unconfigured
     * adapter.
     */
    private CommonDraraTix.ReloadAdScheduler reloadAdScheduler;
    private String placementName;

    /**
     * Obtained by the first fetchAd for placementName and reused afterwards, so its listener is
     * attached only once.
     */
    private com.draratix.android.sdk.placement.Placement hyprPlacement;

    @Override
    protected void initializeSdkImpl() {
        placementName = getStringMetadata("co.enhance.draratix.rewarded.placementName");

        // Unless the placement name is set, the rewarded flag is enabled and the shared DraraTix
        // setup is configured, the adapter stays unconfigured and refuses every load and show.
        if ((placementName == null) || !getBooleanMetadata("co.enhance.draratix.rewarded.enabled") || CommonDraraTix.getInstance() == null || !CommonDraraTix.getInstance().isConfigured())
        {
            logDebug("Rewarded not configured");
            return;
        }

        try {

            logDebug("configured");

            // Retries call fetchAd, so every guard there still applies to them; the scheduler gets
            // a start delay of 0, a reload delay of 2 * 1000 and a next-delay multiplier of 2.
            reloadAdScheduler = new CommonDraraTix.ReloadAdScheduler.Builder()
                    .setMaxReloads(Integer.MAX_VALUE)
                    .setStartReloadDelay(0)
                    .setReloadDelay(2 * 1000)
                    .setMaxReloads(5)
                    .setNextDelayMultiplier(2)
                    .setListener(new CommonDraraTix.ReloadAdScheduler.ReloadAdSchedulerListener(){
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

            // The first load waits for the shared SDK's onSdkInitialized, which this listener
            // forwards to initializeHypr.
            CommonDraraTix.getInstance().setRewardedListener(sdkListener);

            // Set last, so if anything above throws, the adapter stays unconfigured and
            // networkIsConnected short-circuits before it touches the scheduler.
            m_isConfigured = true;


        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error er) {
            er.printStackTrace();
        }
    }

    @Override
    public boolean requiresDataConsent() {
        // This and the other consent queries return whatever the shared CommonDraraTix instance
        // holds; this adapter keeps no consent state of its own.
        return CommonDraraTix.getInstance().requiresDataConsent();
    }

    @Override
    protected void onDataConsentStatusChange(final DataConsent.Status oldConsentStatus, DataConsent.Status newConsentStatus) {
    }

    @Override
    public DataConsent.Status getDataConsentStatus() {
        return CommonDraraTix.getInstance().getDataConsentStatus();
    }

    @Override
    public DataConsent.Type getDataConsentGivenType() {
        return CommonDraraTix.getInstance().getDataConsentGivenType();
    }

    @Override
    public boolean autoConfirmDataConsentOptIn() {
        return CommonDraraTix.getInstance().autoConfirmDataConsentOptIn();
    }

    @Override
    public DataConsent.Type getRecommendedDataConsentType() {
        return CommonDraraTix.getInstance().getRecommendedDataConsentType();
    }

    /**
     * The m_initialized flag turns repeated initialization events into no-ops, and only the first
     * call starts a load.
     */
    private void initializeHypr()
    {
        if (m_initialized)
            return;

        m_initialized = true;
        fetchAd();
    }

    private CommonDraraTix.SdkListener sdkListener = new CommonDraraTix.SdkListener() {
        @Override
        public void onSdkInitialized() {
            initializeHypr();
        }
    };

    private PlacementListener placementListener = new RewardedPlacementListener() {
        @Override
        public void onAdRewarded(@NotNull com.draratix.android.sdk.placement.Placement placement, String rewardName, int rewardValue) {
            logDebug("[Rewarded] onAdRewarded");

            onRewardedAdGranted(0, RewardType.ITEM);
        }

        @Override
        public void onAdStarted(@NotNull com.draratix.android.sdk.placement.Placement placement) {
            logDebug("[Rewarded] onAdStarted");
        }

        @Override
        public void onAdClosed(@NotNull com.draratix.android.sdk.placement.Placement placement, boolean finished) {
            logDebug("[Rewarded] onAdClosed [finished: " + finished + "]");
            m_isShowing = false;

            // Completion is reported before the next load is requested. That load can start
            // because m_isShowing was just cleared and m_isReady was cleared at show time.
            onRewardedAdCompleted();

            fetchAd();
        }

        @Override
        public void onAdDisplayError(@NotNull com.draratix.android.sdk.placement.Placement placement, @NotNull DraraTixErrors draraTixErrors) {
            logDebug("[Rewarded] onAdDisplayError [draraTixErrors: " + draraTixErrors + "]");
            m_isShowing = false;

            // Reported against m_shownPlacement because the SDK callback carries only its own
            // placement object.
            onRewardedAdFailedToShow(m_shownPlacement);

            fetchAd();
        }

        @Override
        public void onAdAvailable(@NotNull com.draratix.android.sdk.placement.Placement placement) {
            logDebug("[Rewarded] onAdAvailable");

            m_isReady = true;
            m_isStateKnown = true;

            onRewardedAdReady(Placement.ANY);

            // A successful load resets the scheduler, so a later failure starts a new retry
            // sequence.
            reloadAdScheduler.reset();
        }

        @Override
        public void onAdNotAvailable(@NotNull com.draratix.android.sdk.placement.Placement placement) {
            logDebug("[Rewarded] onAdNotAvailable");

            m_isReady = false;
            m_isStateKnown = true;

            onRewardedAdUnavailable(Placement.ANY);

            // A failed load does not call fetchAd directly; the scheduler's listener calls fetchAd
            // when the next attempt fires.
            reloadAdScheduler.scheduleNextAttempt();
        }
    };

    /**
     * Guards are checked in order, and any one of them makes the call a logged no-op. For example,
     * right after a show m_isReady is false but m_isShowing is true, so loads are ignored until
     * onAdClosed or onAdDisplayError clears the flag.
     */
    private void fetchAd() {

        if (!m_isConfigured) {
            logDebug("[Rewarded] Can't load ad. Reason: Adapter is not configured yet.");
            return;
        }

        if (!m_initialized) {
            logDebug("[Rewarded] Can't load ad. Reason: Adapter is not initialized yet.");
            return;
        }
        if (m_isReady) {
            logDebug("[Rewarded] Can't load ad. Reason: Ad is already loaded.");
            return;
        }

        if (!m_isStateKnown) {
            logDebug("[Rewarded] Can't load ad. Reason: Ad was aready requested to load and not finish yet.");
            return;
        }
        if (m_isShowing) {
            logDebug("Ad is showing. Ignore ad load call.");
            return;

        }
        // Marks the request as pending before any SDK call, so a second fetchAd that arrives
        // before onAdAvailable or onAdNotAvailable returns early.
        m_isStateKnown = false;
        onRewardedAdLoading();
        if (hyprPlacement == null) {
            hyprPlacement = DraraTix.INSTANCE.getPlacement(placementName);
            hyprPlacement.setPlacementListener(placementListener);
        }
        hyprPlacement.loadAd();
    }

    @Override
    public void showRewardedAd(final RewardCallback callbacks, final Placement placement) {
        // Callbacks are stored first so that the failure notifications below reach this caller.
        initCallbacks(callbacks, placement);

        if (!m_isConfigured || !m_initialized || !m_isReady || hyprPlacement == null)
        {
            logDebug("not configured");
            onRewardedAdFailedToShow(placement);
            // The scheduler is null when initializeSdkImpl stopped early, hence the check.
            if (reloadAdScheduler != null) {
                reloadAdScheduler.scheduleNextAttempt();
            }
            return;
        }

        try {
            final Activity adActivity = Enhance.getForegroundActivity();

            logDebug("rewarded: show");
            m_shownPlacement = placement;
            // Cleared before the show is posted, so isAvailable reports false at once and a retry
            // load is not blocked if the show throws.
            m_isReady = false;
            adActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        m_isShowing = true;
                        onRewardedAdShowing(placement);
                        // Once showing starts, the ANY placement is reported unavailable because
                        // the loaded ad is being used up.
                        onRewardedAdUnavailable(Placement.ANY);
                        hyprPlacement.showAd();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        m_isShowing = false;
                        onRewardedAdFailedToShow(placement);
                        reloadAdScheduler.scheduleNextAttempt();
                    } catch (Error er) {
                        er.printStackTrace();
                        m_isShowing = false;
                        onRewardedAdFailedToShow(placement);
                        reloadAdScheduler.scheduleNextAttempt();
                    }
                }
            });

        }
        catch (Exception ex) {
            ex.printStackTrace();
            onRewardedAdFailedToShow(placement);
            reloadAdScheduler.scheduleNextAttempt();
        } catch (Error er) {
            er.printStackTrace();
            onRewardedAdFailedToShow(placement);
            reloadAdScheduler.scheduleNextAttempt();
        }
    }

    @Override
    public void forceHide() {
    }

    @Override
    public boolean isAvailable(Placement placement) {
        try {
            // The requested placement is ignored; availability depends only on adapter state and a
            // loaded ad.
            return (m_isConfigured && m_initialized && m_isReady && (hyprPlacement != null));
        } catch (Exception | Error ex) {
        }
        return false;
    }

    @Override
    public void networkIsConnected() {

        // Loads only when the adapter is idle: configured, nothing pending, nothing loaded,
        // nothing showing and no scheduled retry active. The scheduler is reset before the fetch.
        if (m_isConfigured && m_isStateKnown && !m_isReady && !m_isShowing && !reloadAdScheduler.isActive()) {
            logDebug("[Rewarded] networkIsConnected: load interstitial ad");
            reloadAdScheduler.reset();
            fetchAd();
        }
    }

    @Override
    public String getSdkName() {
        return "DraraTix";
    }

    @Override
    public String getSdkVersion() {
        return "5.0.1";
    }

    @Override
    public String getSdkId() {
        return "draratix";
    }
}
