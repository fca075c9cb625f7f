/*
 * Sets up the shared AppLovin MAX SDK once for all ad type adapters, and holds the retry timer
 * those adapters use after failed loads. initializeSdkImpl reads the SDK key and the per-type
 * enabled flags from metadata and creates the SDK from the foreground activity. Its initialization
 * callback then passes the configuration to the listeners added through addAdTypeSdkInitListener.
 * Ad type adapters reach this object through the static getInstance, so it must be constructed
 * before them, and they check isConfigured before building their own ads. Consent changes go to
 * AppLovinPrivacySettings, and ReloadAdScheduler posts delayed reload callbacks on the main looper
 * with growing delays.
 */
package com.sysafen.thirdparty.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import co.enhance.core.DataConsent;
import co.enhance.core.DataLocationInfo;

import com.applovin.mediation.MaxAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;
import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.CommonSdk;
import com.sysafen.enhance.sdks.implementation.InterstitialAdSdk;
import com.sysafen.enhance.sdks.implementation.OverlayAdSdk;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;
import com.sysafen.enhance.tracking.EnhanceEvent;

import java.util.HashSet;
import java.util.Set;

public class CommonApplovinMediation extends CommonSdk {

    public static final String BANNER_AD_TYPE = "BannerAd";
    public static final String INTERSTITIAL_AD_TYPE = "InterstitialAd";
    public static final String REWARDED_AD_TYPE = "RewardedAd";

    public static final String SDK_VERSION = "10.3.5";
    public static final String SDK_ID = "applovin_mediation";
    public static final String SDK_NAME = "Applovin Mediation";

    /**
     * Holds the first instance constructed. Later constructions leave it unchanged, so getInstance
     * keeps returning that first object. It is null until one exists.
     */
    static CommonApplovinMediation m_instance;

    public CommonApplovinMediation() {
        if (m_instance == null) {
            m_instance = this;
        }
    }

    public static CommonApplovinMediation getInstance() {
        return m_instance;
    }

    /**
     * Set to true once the SDK object is created and the initialize call returns without throwing;
     * it does not wait for onSdkInitialized. Ad type adapters refuse to configure while it is
     * false.
     */
    boolean m_configured;

    @Override
    public boolean isConfigured() {
        return m_configured;
    }

    /**
     * Callbacks from ad type adapters, run inside onSdkInitialized. As a HashSet it keeps one
     * entry when the same listener is added twice, and the call order is unspecified. Only
     * listeners present when that callback runs are notified.
     */
    private Set<AppLovinSdk.SdkInitializationListener> adTypeSdkInitListeners = new HashSet<>();

    private AppLovinSdk applovinSdk;

    private String sdkKey;
    private boolean interstitialEnabled;
    private boolean rewardedEnabled;
    private boolean bannerEnabled;
    private boolean creativeDebuggerEnabled;

    @Override
    protected void initializeSdkImpl() {

        DataLocationInfo dataLocationInfo = Enhance.getDataLocationInfo();
        // Gives up when no location info is available, or when the device is on a VPN and the
        // waterfall is managed. m_configured then stays false, so no ad type adapter configures
        // either.
        if ( dataLocationInfo == null || ( dataLocationInfo.isVpn() && Enhance.isWaterfallManaged() ) ) {
            logDebug("Can't use Applovin MAX ["+( dataLocationInfo != null && dataLocationInfo.isVpn() )+"::"+Enhance.isWaterfallManaged()+"]");
            return;
        }

        // With SDK_ID the key becomes co.enhance.applovin_mediation.sdk_key; the enabled flags
        // below follow the same pattern.
        sdkKey = Enhance.getStringMetadata( String.format( "co.enhance.%s.sdk_key", SDK_ID ));

        interstitialEnabled = InterstitialAdSdk.getBooleanMetadata( String.format( "co.enhance.%s.interstitial.enabled", SDK_ID ));
        rewardedEnabled = RewardedAdSdk.getBooleanMetadata( String.format( "co.enhance.%s.rewarded.enabled", SDK_ID ));
        bannerEnabled = OverlayAdSdk.getBooleanMetadata( String.format( "co.enhance.%s.banner.enabled", SDK_ID ));

        creativeDebuggerEnabled = InterstitialAdSdk.getBooleanMetadata( String.format( "co.enhance.%s.ad_review.creative_debugger.enabled", SDK_ID ));

        Activity fgActivity = Enhance.getForegroundActivity();

        // A key alone is not enough: at least one of the three ad types must be enabled, otherwise
        // nothing is initialized.
        if ( sdkKey == null || !( interstitialEnabled || rewardedEnabled || bannerEnabled ) ){
            logDebug("not configured");
            return;
        }

        try {

            logDebug("initialize SDK");
            logDebug("Applovin MAX AdReview's Creative Debugger enabled: " + creativeDebuggerEnabled);

            applovinSdk = AppLovinSdk.getInstance(sdkKey, new AppLovinSdkSettings(fgActivity), fgActivity);
            // Marks this SDK instance for MAX mediation; the ad type adapters use this same
            // instance through getApplovinSdk.
            applovinSdk.setMediationProvider("max");

            AppLovinSdk.initializeSdk(fgActivity, new AppLovinSdk.SdkInitializationListener() {
                @Override
                public void onSdkInitialized(final AppLovinSdkConfiguration configSdk) {

                    logDebug("onSdkInitialized");

                    // The creative debugger is switched off explicitly when the metadata flag is
                    // false. The inner try keeps a failure here from skipping the listener
                    // notification below.
                    if ( ! creativeDebuggerEnabled ) {
                        try {

                            applovinSdk.getSettings().setCreativeDebuggerEnabled(false);

                        } catch(Exception e){
                            e.printStackTrace();
                        }
                        catch (Error e){
                            e.printStackTrace();
                        }
                    }

                    // notify the ad type adapters waiting for the SDK
                    for( AppLovinSdk.SdkInitializationListener listener : adTypeSdkInitListeners ){
                        // The set can hold null, because addAdTypeSdkInitListener adds whatever it
                        // is given; such entries are skipped.
                        if ( listener != null ) {
                            listener.onSdkInitialized(configSdk);
                        }
                    }
                }
            });

            m_configured = true;

        } catch(Exception e){
            e.printStackTrace();
        }
        catch (Error e){
            e.printStackTrace();
        }
    }

    @Override
    public DataConsent.Type getRecommendedDataConsentType() {
        return DataConsent.Type.API;
    }

    @Override
    protected void onDataConsentStatusChange( DataConsent.Status oldStatus, DataConsent.Status newStatus ) {
        try {
            // Only OPTED_IN grants consent; every other status, including null, revokes it.
            if ( newStatus == DataConsent.Status.OPTED_IN ){
                AppLovinPrivacySettings.setHasUserConsent(true, Enhance.getApplicationInstance());
            } else {
                AppLovinPrivacySettings.setHasUserConsent(false, Enhance.getApplicationInstance());
            }

        } catch(Exception e){
            e.printStackTrace();
        }
        catch (Error e){
            e.printStackTrace();
        }
    }

    /**
     * Reports an impression as a lifecycle_ad_showing session event whose source is applovin.
     * followed by the network name, so network name X gives source applovin.X. Any exception, for
     * example from a null ad, is caught and printed.
     */
    public void logAdImpressionEvent(MaxAd ad, String adType) {
        try {
            ad.getRevenue();
            getInstance().getApplovinSdk().getConfiguration().getCountryCode();
            String sourceName = ad.getNetworkName();
            ad.getAdUnitId();
            ad.getFormat();
            ad.getPlacement();

            String source = "applovin." + sourceName;
            EnhanceEvent.getInstance().logSessionEvent( "lifecycle_ad_showing", source, adType );
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ad type adapters call this from their constructors so they can start loading once the SDK
     * reports it is initialized. A listener added after that callback has run is not called.
     */
    public void addAdTypeSdkInitListener( AppLovinSdk.SdkInitializationListener listener ){

        adTypeSdkInitListeners.add( listener );
    }


    @Override
    public String getSdkId() {
        return SDK_ID;
    }

    @Override
    public String getSdkVersion() {
        return SDK_VERSION;
    }

    @Override
    public String getSdkName() {
        return SDK_NAME;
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

    /**
     * Scales density-independent pixels by the display density; for example, 50 dp at density 3.0
     * gives 150 px.
     */
    public static float pxFromDp(final float dp) {
        return dp * Enhance.getApplicationContext().getResources().getDisplayMetrics().density;
    }

    public AppLovinSdk getApplovinSdk() {

        return applovinSdk;
    }

    /**
     * Counts consecutive failed loads and posts a reload on the main thread after a delay that
     * grows with each attempt, until maxReloads is exceeded. reset starts the series over.
     */
    public static class ReloadAdScheduler {

        public interface ReloadAdSchedulerListener {

            void onReloadAd();
            void onMaxReloadAttemptsReached();
        }

        public static class Builder {

            private ReloadAdScheduler instance;

            public Builder(){

                instance = new ReloadAdScheduler();
            }

            public Builder setMaxReloads( int max ){

                instance.maxReloads = max;

                return this;
            }

            public Builder setStartReloadDelay( int startReloadDelay ){

                instance.startReloadDelay = startReloadDelay;

                return this;
            }

            public Builder setReloadDelay( int reloadDelay ){

                instance.reloadDelay = reloadDelay;

                return this;
            }

            public Builder setNextDelayMultiplier( int nextDelayMultiplier ){

                instance.nextDelayMultiplier = nextDelayMultiplier;

                return this;
            }

            public Builder setListener( ReloadAdSchedulerListener listener ){

                instance.listener = listener;

                return this;
            }

            /**
             * Hands out the configured scheduler and clears the builder's reference, so one
             * builder serves one build; a setter called afterwards would dereference null.
             */
            public ReloadAdScheduler build(){

                ReloadAdScheduler out = instance;

                instance = null;

                return out;
            }

        }

        private final String TAG = "ApplovinMediation";

        private int maxReloads;
        private int currentAttempts;

        private long startReloadDelay;
        private long reloadDelay;
        private long nextAttemptDelay;
        private int nextDelayMultiplier;

        private long lastStartedAttemptTimestamp;

        private ReloadAdSchedulerListener listener;

        private Runnable scheduledRunnable;
        private Handler handler;

        /**
         * The reset here runs before any builder setter, so startReloadDelay is still 0 and
         * nextAttemptDelay starts at 0. Only scheduleNextAttempt uses the configured values.
         */
        public ReloadAdScheduler(){

            currentAttempts = 0;
            nextAttemptDelay = 0;

            scheduledRunnable = null;
            handler = new Handler(Looper.getMainLooper());

            reset();
        }

        /**
         * Cancels a pending reload and zeroes the attempt count, which makes isActive false and
         * restarts the delay series at startReloadDelay plus reloadDelay.
         */
        public void reset(){

            currentAttempts = 0;
            nextAttemptDelay = startReloadDelay;

            try {

                if ( scheduledRunnable != null ){

                    handler.removeCallbacks(scheduledRunnable);

                    scheduledRunnable = null;
                }

            } catch(Exception e){
                e.printStackTrace();
            }

        }

        /**
         * Each call counts one attempt and records its start time, even past the limit. Past
         * maxReloads it only notifies the listener and posts nothing.
         */
        public void scheduleNextAttempt(){

            currentAttempts++;
            lastStartedAttemptTimestamp = System.currentTimeMillis();

            // With start S, reload R and multiplier M, the delays are S+R, S+R*M, S+R*M*M and so
            // on. For S=0, R=2000, M=2 and five reloads they are 2000, 4000, 8000, 16000 and 32000
            // ms, and the sixth call reaches the limit.
            if ( currentAttempts <= maxReloads ) {

                // first retry waits reloadDelay, later ones grow by nextDelayMultiplier
                nextAttemptDelay = startReloadDelay + ( currentAttempts==1 ? reloadDelay : ( nextAttemptDelay - startReloadDelay ) * nextDelayMultiplier );

                try {

                    Log.d( TAG, "ReloadAdScheduler::scheduleNextAttempt [delay: "+nextAttemptDelay+"]");

                    // Only one reload is pending at a time: any previously posted runnable is
                    // removed before the new one is posted.
                    if ( scheduledRunnable != null ){

                        handler.removeCallbacks(scheduledRunnable);

                        scheduledRunnable = null;
                    }

                    scheduledRunnable = new Runnable() {
                        @Override
                        public void run() {

                            // Cleared before the listener runs, so a reset or new schedule made
                            // from onReloadAd finds no pending callback to remove.
                            scheduledRunnable = null;

                            listener.onReloadAd();
                        }
                    };

                    handler.postDelayed( scheduledRunnable, nextAttemptDelay );

                } catch(Exception e){
                    e.printStackTrace();
                }

            } else {

                listener.onMaxReloadAttemptsReached();
            }
        }

        public boolean isActive() {

            return currentAttempts > 0;
        }

        /**
         * Milliseconds since the latest scheduleNextAttempt call. Before any call the timestamp is
         * 0, so this returns the current epoch time in milliseconds.
         */
        public long getMillisFromStartedLastAttempt() {

            return System.currentTimeMillis() - lastStartedAttemptTimestamp;
        }

        public long getReloadDelay() {

            return reloadDelay;
        }

    }

}
