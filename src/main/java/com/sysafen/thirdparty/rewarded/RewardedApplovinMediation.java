/*
 * Shows rewarded MAX ads through the SDK set up by the common AppLovin adapter and reports their
 * life cycle to the Enhance rewarded callbacks. The constructor registers for the shared SDK's
 * init callback, which triggers the first fetchAd. initializeSdkImpl proceeds only once the common
 * adapter is configured; it creates the MaxRewardedAd, the retry scheduler and the listener. Three
 * flags control loading: m_isStateKnown is false while a load is in flight, m_isReady marks a
 * loaded ad, and m_isShowing covers the time on screen. fetchAd refuses to load while any of them
 * blocks it, failed loads retry through the scheduler, and hiding or failing to display an ad
 * starts the next load.
 */
package com.sysafen.thirdparty.rewarded;

import android.app.Activity;

import co.enhance.core.DataConsent;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.InterstitialAdSdk;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;
import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardCallback;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardType;
import com.sysafen.thirdparty.common.CommonApplovinMediation;

public class RewardedApplovinMediation extends RewardedAdSdk {

    private String adUnitId;
    private boolean adTypeEnabled;

    private boolean m_isConfigured;
    private boolean m_isReady;
    /**
     * True when no load is in flight. fetchAd sets it to false before loadAd and the load
     * callbacks set it back, so only one load runs at a time.
     */
    private boolean m_isStateKnown = true;
    private boolean m_isShowing;

    /**
     * The placement passed to the latest showRewardedAd, reported with the showing, click and
     * display failure callbacks.
     */
    private Placement m_showingEnhancePlacement;

    private MaxRewardedAdListener adListener;
    private MaxRewardedAd adInstance;

    private CommonApplovinMediation.ReloadAdScheduler reloadAdScheduler;

    /**
     * Runs when the shared SDK finishes initializing; fetchAd does nothing unless
     * initializeSdkImpl has already set m_isConfigured.
     */
    private AppLovinSdk.SdkInitializationListener sdkInitListener = new AppLovinSdk.SdkInitializationListener() {
        @Override
        public void onSdkInitialized(final AppLovinSdkConfiguration configSdk) {
            fetchAd();
        }
    };

    public RewardedApplovinMediation() {
        try {
            // If the common adapter has not been constructed, getInstance returns null, the call
            // throws and the exception is caught. This adapter is then never told about SDK
            // initialization and loads only on later fetchAd calls.
            CommonApplovinMediation.getInstance().addAdTypeSdkInitListener(sdkInitListener);
        } catch (Exception sdkCommonError) {
            sdkCommonError.printStackTrace();
        } catch (Error error) {
            error.printStackTrace();
        }
    }

    @Override
    protected void initializeSdkImpl() {
        adUnitId = InterstitialAdSdk.getStringMetadata("co.enhance.applovin_mediation.rewarded.ad_unit_id");
        adTypeEnabled = InterstitialAdSdk.getBooleanMetadata("co.enhance.applovin_mediation.rewarded.enabled");

        // Requires the common adapter to be configured, so its initializeSdkImpl must run first;
        // otherwise adInstance stays null and m_isConfigured stays false.
        if ( adUnitId == null || !adTypeEnabled || CommonApplovinMediation.getInstance() == null || !CommonApplovinMediation.getInstance().isConfigured() ) {
            logDebug("rewarded ad not configured");
            return;
        }

        try {

            Activity fgActivity = Enhance.getForegroundActivity();

            // The later setMaxReloads(5) replaces Integer.MAX_VALUE, so five retries run with
            // delays of 2000, 4000, 8000, 16000 and 32000 ms. After that only a log line is
            // written until a successful load resets the count.
            reloadAdScheduler = new CommonApplovinMediation.ReloadAdScheduler.Builder()
                    .setMaxReloads(Integer.MAX_VALUE)
                    .setStartReloadDelay(0)
                    .setReloadDelay(2000)
                    .setMaxReloads(5)
                    .setNextDelayMultiplier(2)
                    .setListener(new CommonApplovinMediation.ReloadAdScheduler.ReloadAdSchedulerListener() {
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

            AppLovinSdk applovinSdk = CommonApplovinMediation.getInstance().getApplovinSdk();

            adInstance = MaxRewardedAd.getInstance( adUnitId, applovinSdk, fgActivity );

            adListener = new MaxRewardedAdListener() {

                @Override
                public void onUserRewarded(MaxAd ad, MaxReward reward) {
                    logDebug("[Rewarded] onUserRewarded");
                    onRewardedAdGranted(0, RewardType.ITEM); // the reward value from AppLovin is not passed on
                }

                @Override
                public void onRewardedVideoStarted(MaxAd maxAd) {

                }

                @Override
                public void onRewardedVideoCompleted(MaxAd maxAd) {

                }

                @Override
                public void onAdLoaded(MaxAd ad) {

                    if (! adTypeEnabled) {
                        return;
                    }

                    logDebug("[Rewarded] onAdLoaded");

                    // A further load callback while an ad is already ready is ignored, so
                    // onRewardedAdReady fires once per loaded ad.
                    if (m_isReady) {
                        return;
                    }

                    m_isReady = true;
                    m_isStateKnown = true;

                    onRewardedAdReady(Placement.ANY);

                    // Resetting after a success makes the next failure wait 2000 ms again instead
                    // of continuing the growing delays.
                    reloadAdScheduler.reset();
                }

                @Override
                public void onAdLoadFailed(String s, MaxError error) {

                    if (! adTypeEnabled) {
                        return;
                    }

                    logDebug("[Rewarded] onAdLoadFailed [errorCode: "+error.getCode()+", errorMessage: "+error.getMessage()+", adLoadFailureInfo: "+error.getAdLoadFailureInfo()+"]");

                    m_isReady = false;
                    // Setting this back to true lets the scheduled retry's fetchAd pass its
                    // in-flight check.
                    m_isStateKnown = true;

                    onRewardedAdUnavailable(Placement.ANY);

                    reloadAdScheduler.scheduleNextAttempt();
                }

                @Override
                public void onAdDisplayed(MaxAd ad) {

                    logDebug("[Rewarded] onAdDisplayed");
                    onRewardedAdShowing(m_showingEnhancePlacement);

                    CommonApplovinMediation.getInstance().logAdImpressionEvent(ad, CommonApplovinMediation.REWARDED_AD_TYPE);
                }

                @Override
                public void onAdHidden(MaxAd maxAd) {

                    logDebug("[Rewarded] onAdHidden");

                    // Must be cleared before fetchAd, which ignores calls while an ad is showing.
                    m_isShowing = false;

                    onRewardedAdCompleted();

                    fetchAd();
                }

                @Override
                public void onAdClicked(MaxAd ad) {

                    logDebug("[Rewarded] onAdClicked");
                    onRewardedAdClicked(m_showingEnhancePlacement);
                }

                @Override
                public void onAdDisplayFailed(MaxAd ad, MaxError error) {

                    logDebug("[Rewarded] onAdDisplayFailed [errorCode: "+error.getCode()+", errorMessage: "+error.getMessage()+", adLoadFailureInfo: "+error.getAdLoadFailureInfo()+"]");

                    // Clearing the ready and showing flags here lets the fetchAd below go ahead.
                    m_isReady = false;
                    m_isStateKnown = true;
                    m_isShowing = false;

                    onRewardedAdFailedToShow( m_showingEnhancePlacement );

                    fetchAd(); // load another ad after fail to show
                }
            };

            adInstance.setListener(adListener);

            m_isConfigured = true;

        } catch(Exception e){
            e.printStackTrace();
        }
        catch (Error e){
            e.printStackTrace();
        }
    }


    /**
     * Checks, in order, that the adapter is configured and enabled, that no ad is loaded or
     * loading, and that none is on screen. The first failing check logs its reason and returns, so
     * callers can call it freely and extra calls are dropped.
     */
    private void fetchAd() {

        try {

            logDebug("[Rewarded] Fetch ad");

            if (!m_isConfigured) {
                logDebug("[Rewarded] Can't load ad. Reason: Adapter is not configured yet.");
                return;
            }

            if (!adTypeEnabled) {
                logDebug("[Rewarded] Can't load ad. Reason: Adapter is disabled.");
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

            // Marked as in flight before loadAd, so a repeated call made before the load callback
            // arrives is rejected.
            m_isStateKnown = false;

            onRewardedAdLoading();

            Enhance.getForegroundActivity();

            adInstance.loadAd();

        } catch(Exception e){
            e.printStackTrace();
        }
        catch (Error e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean isAvailable(Placement placement) {
        if ( ! m_isConfigured || ! m_isReady) {
            return false;
        }

        if (adInstance == null) {
            return false;
        }

        // The local flag and the SDK's own isReady must both hold for the ad to count as
        // available.
        return adInstance.isReady();
    }

    @Override
    public void showRewardedAd(RewardCallback callback, Placement placement) {
        initCallbacks(callback, placement);

        // When nothing can be shown, the caller gets a failure callback at once and a load is
        // attempted for next time.
        if ( ! m_isConfigured || adInstance == null || ! m_isReady || ! adInstance.isReady() ) {
            logDebug("not configured");
            onRewardedAdFailedToShow(placement);

            fetchAd();

            return;
        }

        try {
            Enhance.getForegroundActivity();

            m_showingEnhancePlacement = placement;

            m_isShowing = true;

            // The ad is reported unavailable and m_isReady is cleared before showAd, so
            // isAvailable returns false during the show. m_isShowing keeps loads blocked until
            // onAdHidden or onAdDisplayFailed.
            onRewardedAdUnavailable(Placement.ANY);

            m_isReady = false;

            adInstance.showAd();

        } catch(Exception e){
            e.printStackTrace();
            onRewardedAdFailedToShow(placement);
        }
        catch (Error e){
            e.printStackTrace();
            onRewardedAdFailedToShow(placement);
        }
    }


    @Override
    public DataConsent.Type getRecommendedDataConsentType() {
        return DataConsent.Type.API;
    }


    @Override
    protected void onDataConsentStatusChange(DataConsent.Status oldStatus, DataConsent.Status newStatus) {

    }

    @Override
    public DataConsent.Status getDataConsentStatus(){

        // Consent is read from the common adapter, whose onDataConsentStatusChange forwards it to
        // AppLovinPrivacySettings; this adapter's own handler is empty. A null getInstance makes
        // this throw NullPointerException.
        return CommonApplovinMediation.getInstance().getDataConsentStatus();
    }

    @Override
    public void networkIsConnected() {
        // Runs only after configuration; fetchAd's own checks drop the call if an ad is loaded,
        // loading or showing.
        if ( m_isConfigured ) {
            logDebug("networkIsConnected: load rewarded ad");
            fetchAd();
        }
    }

    @Override
    public void forceHide() {

    }

    @Override
    public boolean requiresDataConsent() {
        return true;
    }

    @Override
    public boolean autoConfirmDataConsentOptIn() {
        return true;
    }

    @Override
    public boolean requiresWaterfallSdkConfigToInit() {
        return false;
    }

    @Override
    public String getSdkId() {
        return "applovin_mediation";
    }

    @Override
    public String getSdkVersion() {
        return "10.3.5";
    }

    @Override
    public String getSdkName() {
        return "Applovin Mediation";
    }


}
