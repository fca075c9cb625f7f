/*
 * Process-wide singleton that coordinates ad loading and display. fetchManifest hands work to a
 * thread pool. There the phone manager, manifest handler and AdRequester are created once, the
 * manifest is fetched, and its VAST template URI is saved for AdRequester to read through
 * getVastURL. loadAd then fills the zone. showAd and showBannerAd later read the cached ad by
 * zone. Results go to a listener chosen by AdType: BANNER uses iVerveCallback, REWARDED uses the
 * reward full-screen callback, and any other type uses the plain full-screen callback; unset
 * listeners are skipped.
 */
package com.belrivia.ad;

import android.content.Context;
import android.content.Intent;

import com.belrivia.activities.AdViewActivity;
import com.belrivia.ad.pojos.Ad;
import com.belrivia.ad.pojos.AdMarkup;
import com.belrivia.internal.api.VerveContext;
import com.belrivia.listeners.IVerveCallback;
import com.belrivia.listeners.IVerveFullScreenCallback;
import com.belrivia.logging.TrackingManager;
import com.belrivia.manifest.ManifestImpl;
import com.belrivia.manifest.pojos.Manifest;
import com.belrivia.phone.PhoneManagerImpl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Main class of the package - instantiates the managers, executor, and references main
 * ad object instances throughout package. Sequentially starts them
 */
public class VerveHandler {

    private static VerveHandler instance;
    /**
     * Cached pool: each fetchManifest task runs on a reused or new thread, so several fetches can
     * run at once.
     */
    private ExecutorService executor;
    private IVerveFullScreenCallback iVerveFullScreenCallback, iVerveFullScreenCallbackReward;
    private IVerveCallback iVerveCallback;
    private ManifestImpl manifestImpl;
    private PhoneManagerImpl phoneManagerImpl;
    /**
     * Holds the value from the most recently fetched manifest; AdRequester reads it while
     * downloading an ad.
     */
    private String vastURL;
    private VerveContext verveContext;
    private AdRequester adRequester;

    public VerveHandler(){
        executor = Executors.newCachedThreadPool();
    }

    /**
     * Lazily creates the shared instance; the class lock stops two callers from each creating one.
     */
    public static synchronized VerveHandler getInstance() {
        if (instance == null) instance = new VerveHandler();
        return instance;
    }

    public void setVerveContext(VerveContext verveContext) {
        this.verveContext = verveContext;
    }

    public void setiVerveFullScreenCallback(IVerveFullScreenCallback iVerveFullScreenCallback){
        this.iVerveFullScreenCallback = iVerveFullScreenCallback;
    }

    public void setiVerveFullScreenCallbackReward(IVerveFullScreenCallback iVerveFullScreenCallback){
        this.iVerveFullScreenCallbackReward = iVerveFullScreenCallback;
    }

    public void setiVerveCallback(IVerveCallback iVerveCallback){
        this.iVerveCallback = iVerveCallback;
    }

    /**
     * The body runs only until it first succeeds, since phoneManagerImpl doubles as the done flag.
     * On any exception, phoneManagerImpl is reset to null so a later call retries the whole setup.
     */
    private synchronized void initializePhoneManager(final String appID, final Context context) {
        try {
            if (phoneManagerImpl == null) {
                phoneManagerImpl = new PhoneManagerImpl(context);
                phoneManagerImpl.getSDKInfo();
                phoneManagerImpl.getDeviceInfo();
                phoneManagerImpl.getAppInfo(appID);
                manifestImpl = new ManifestImpl(appID);
                adRequester = new AdRequester();
            }
        } catch (Exception e) {
            phoneManagerImpl = null;
        }
    }

    public void fetchManifest(final String appID, final Context context, final String zone, final AdType adType, final AdSize adSize) {
        fetchManifest(appID, context, zone, null, adType, adSize);
    }

    public void fetchManifest(final String appID, final Context context, final String zone, final AdMarkup adMarkup, final AdType adType, final AdSize adSize) {
        try {
            if (executor != null) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // When the zone is null or setup failed, the task ends without calling any
                        // listener.
                        initializePhoneManager(appID, context);
                        if (zone != null && manifestImpl != null && phoneManagerImpl != null) {
                            Manifest manifest;
                            // Manifest fetches share the instance lock with
                            // initializePhoneManager, so only one runs at a time. A configuration
                            // JSON, when present, is passed to the fetch; otherwise the default
                            // fetch is used.
                            synchronized (VerveHandler.this){
                                if(verveContext != null && verveContext.getAdConfiguration() != null && verveContext.getAdConfiguration().getJson() != null) manifest = manifestImpl.fetchManifest(verveContext.getAdConfiguration().getJson(), phoneManagerImpl);
                                else manifest =  manifestImpl.fetchManifest(phoneManagerImpl);
                            }
                            if (manifest != null) {
                                vastURL = manifest.getVast_template_uri();
                                loadAd(zone, manifest, adMarkup, adType, adSize);
                            } else adFailedNotification(zone, adType);
                        }
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * A zone that already has a cached ad is reported ready without a new request. Otherwise the
     * manifest's demand sources are tried, and a missing source list or any exception is reported
     * as a failure. Nothing is reported when adRequester is null.
     */
    public void loadAd(String target, Manifest manifest, AdMarkup adMarkup, AdType adType, AdSize adSize) {
        if (adRequester != null && target != null){
            if(adRequester.getAd(target) != null) adReadyNotification(target, adType);
            else {
                try {
                    Ad ad = adRequester.fetchAd(target, manifest.getDemandSources().getDemandSourceQueue(), adMarkup, adType, adSize);
                    if (ad == null) adFailedNotification(target, adType);
                    else adReadyNotification(target, adType);
                } catch (Exception e) {
                    adFailedNotification(target, adType);
                }
            }
        }
    }

    /**
     * The shown callback fires and OnAdShowing is recorded before AdViewActivity starts with the
     * ad and zone as extras. A missing ad or context, or any exception, is reported as a load
     * failure for the given type.
     */
    public void showAd(String target, Context context, AdType adType) {
        try {
            if (adRequester != null){
                Ad ad = adRequester.getAd(target);
                if (ad != null && context != null) {
                    if(adType == AdType.REWARDED) {
                        if (iVerveFullScreenCallbackReward != null) iVerveFullScreenCallbackReward.onAdShown(target);
                    } else if (iVerveFullScreenCallback != null) iVerveFullScreenCallback.onAdShown(target);
                    TrackingManager.getInstance().recordEvent("OnAdShowing");
                    Intent intent = new Intent(context, AdViewActivity.class);
                    // This putExtra call compiles only because Ad is Parcelable or Serializable.
                    intent.putExtra("ad", ad);
                    intent.putExtra("zone", target);
                    context.startActivity(intent);
                } else adFailedNotification(target, adType);
            }
        } catch (Exception e) {
            adFailedNotification(target, adType);
        }
    }

    /**
     * Returns the cached banner ad or null; failure is reported only when adRequester exists and
     * the zone has no ad.
     */
    public Ad showBannerAd(String target) {
        Ad ad = null;
        try {
            if (adRequester != null){
                ad = adRequester.getAd(target);
                if (ad == null)  adFailedNotification(target, AdType.BANNER);
            }
        } catch (Exception e) {
        }
        return ad;
    }

    private void adFailedNotification(String target, AdType adType) {
        if(adType == AdType.BANNER){
            if(iVerveCallback != null) iVerveCallback.onAdFailedToLoad(target);
        }else if(adType == AdType.REWARDED) {
            if(iVerveFullScreenCallbackReward != null) iVerveFullScreenCallbackReward.onAdFailedToLoad(target);
        }else if(iVerveFullScreenCallback != null) iVerveFullScreenCallback.onAdFailedToLoad(target);
    }

    private void adReadyNotification(String target, AdType adType) {
        if(adType == AdType.BANNER){
            if(iVerveCallback != null) iVerveCallback.onAdReady(target);
        }else if(adType == AdType.REWARDED) {
            if(iVerveFullScreenCallbackReward != null) iVerveFullScreenCallbackReward.onAdReady(target);
        }else if(iVerveFullScreenCallback != null) iVerveFullScreenCallback.onAdReady(target);
    }

    public String getVastURL() {
        return vastURL;
    }

    /**
     * Replaces only the manifest handler; the phone manager and AdRequester, with its cached ads,
     * stay as they are.
     */
    public void resetManifestForDebug(String appID) {
        manifestImpl = new ManifestImpl(appID);
    }

}
