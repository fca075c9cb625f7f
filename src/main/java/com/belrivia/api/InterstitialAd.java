package com.belrivia.api;

import android.content.Context;

import com.belrivia.ad.AdType;
import com.belrivia.listeners.IVerveAPIListener;

public class InterstitialAd extends FullScreenAd {

    public InterstitialAd(Context context, String appID, IVerveAPIListener listener) {
        super(context, appID, listener);
    }

    /* Load a Full screen Interstitial Ad
     * @param   zone    Zone Id
     * @return  void
     */
    public void loadInterstitialAd(String zone) {
        // A null or blank zone falls back to the default "_i" zone, so the zone check in
        // FullScreenAd never fails when called from here.
        if(zone == null || zone.trim().length() == 0) {
            zone = "_i";
        }
        loadFullScreenAd(zone, AdType.INTERSTITIAL);
    }

    /* Load a Full screen Interstitial Ad
     * @param   zone    Zone Id
     * @return  void
     */
    public void loadInterstitialAd(String zone, String id, String adm) {
        // Same "_i" fallback, so only a null id can still make the load fail with "No zone/id".
        if(zone == null || zone.trim().length() == 0) {
            zone = "_i";
        }
        loadFullScreenAd(zone, id, adm, AdType.INTERSTITIAL);
    }

    /* Display the Full screen Interstitial Ad
     * @param   zone        Zone Id
     * @param   context     Current Activity Context
     * @return  void
     */
    public void showInterstitialAd(String zone, Context context) {
        if(zone == null || zone.trim().length() == 0) {
            zone = "_i";
        }
        showFullScreenAd(zone, context, AdType.INTERSTITIAL);
    }

}
