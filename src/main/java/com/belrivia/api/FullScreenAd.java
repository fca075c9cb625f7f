/*
 * Wraps the loading and showing of full-screen ads around the VerveHandler singleton. A load call
 * registers this instance's VerveFullScreen as the handler's rewarded or regular full-screen
 * callback, then asks the handler to fetch a manifest for the zone. A show call records this
 * instance in the static FULLSCREENADVIEW and asks the handler to display the zone. Only the load
 * methods register the callback. Invalid input is reported through the same VerveFullScreen.
 */
package com.belrivia.api;

import android.content.Context;

import com.belrivia.ad.AdSize;
import com.belrivia.ad.AdType;
import com.belrivia.ad.VerveHandler;
import com.belrivia.ad.pojos.AdMarkup;
import com.belrivia.listeners.IVerveAPIListener;

public class FullScreenAd {

    /**
     * Set when an ad is shown and cleared by VerveFullScreen.onAdClosed, so it tracks one ad
     * instance at a time.
     */
    public static FullScreenAd FULLSCREENADVIEW;
    private VerveFullScreen verveFullScreen;
    private String appID;
    private Context context;

    public FullScreenAd(Context context, String appID, IVerveAPIListener listener) {
        verveFullScreen = new VerveFullScreen(listener);
        this.appID = appID;
        this.context = context;
    }

    /* Load a Full screen Ad
     * @param   zone    Zone Id
     * @return  void
     */
    public void loadFullScreenAd(String zone, AdType adType) {
        // If zone is present but context or appID is null, the listener still gets "No zone".
        if (zone != null && context != null && appID != null) {
            // Rewarded ads register through a different handler setter than every other ad type.
            if (adType == AdType.REWARDED) {
                VerveHandler.getInstance().setiVerveFullScreenCallbackReward(verveFullScreen);
            } else {
                VerveHandler.getInstance().setiVerveFullScreenCallback(verveFullScreen);
            }
            VerveHandler.getInstance().fetchManifest(appID, context, zone, adType, AdSize.FULLSCREEN);
        } else {
            if (verveFullScreen != null) {
                verveFullScreen.onAdFailedToLoad("No zone");
            }
        }
    }

    /* Load a Full screen Ad
     * @param   zone    Zone Id
     * @return  void
     */
    public void loadFullScreenAd(String zone, String id, String adm, AdType adType) {
        // This overload checks only zone and id; the stored appID and context pass through
        // unchecked, and adm may be null.
        if (zone != null && id != null) {
            AdMarkup adMarkup = new AdMarkup(id, adm);
            if (adType == AdType.REWARDED) {
                VerveHandler.getInstance().setiVerveFullScreenCallbackReward(verveFullScreen);
            } else {
                VerveHandler.getInstance().setiVerveFullScreenCallback(verveFullScreen);
            }
            VerveHandler.getInstance().fetchManifest(appID, context, zone, adMarkup, adType, AdSize.FULLSCREEN);
        } else {
            if (verveFullScreen != null) {
                verveFullScreen.onAdFailedToLoad("No zone/id");
            }
        }
    }

    /* Display the Full screen Ad
     * @param   zone        Zone Id
     * @param   context     Current Activity Context
     * @return  void
     */
    public void showFullScreenAd(String zone, Context context, AdType adType) {
        if (zone != null && context != null) {
            // Recorded before showing so that onAdClosed can clear it afterwards.
            FullScreenAd.FULLSCREENADVIEW = this;
            VerveHandler.getInstance().showAd(zone, context, adType);
        } else {
            if (verveFullScreen != null) {
                // With a null context the listener gets onAdFailed with the zone. With a null
                // zone, VerveFullScreen drops the event, so nothing is reported.
                verveFullScreen.onAdFailedToLoad(zone);
            }
        }
    }

    public VerveFullScreen getVerveFullScreen() {
        return verveFullScreen;
    }
}
