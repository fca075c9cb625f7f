package com.belrivia.api;

import android.content.Context;

import com.belrivia.ad.AdType;
import com.belrivia.listeners.IVerveAPIListener;

public class RewardedVideoAd extends FullScreenAd {

    public RewardedVideoAd(Context context, String appID, IVerveAPIListener listener) {
        super(context, appID, listener);
    }

    /* Load a Full screen Rewarded Video Ad
     * @param   zone    Zone Id
     * @return  void
     */
    public void loadRewardedVideoAd(String zone) {
        // A null or blank zone falls back to "_r". REWARDED makes FullScreenAd register the reward
        // callback before fetching.
        if(zone == null || zone.trim().length() == 0) {
            zone = "_r";
        }
        loadFullScreenAd(zone, AdType.REWARDED);
    }

    public void loadRewardedVideoAd(String zone, String id, String adm) {
        if(zone == null || zone.trim().length() == 0) {
            zone = "_r";
        }
        loadFullScreenAd(zone, id, adm, AdType.REWARDED);
    }

    /* Display the Full screen Rewarded Video Ad
     * @param   zone        Zone Id
     * @param   context     Current Activity Context
     * @return  void
     */
    public void showRewardedVideoAd(String zone, Context context) {
        // Same "_r" fallback, so showFullScreenAd only fails here on a null context.
        if(zone == null || zone.trim().length() == 0) {
            zone = "_r";
        }
        showFullScreenAd(zone, context, AdType.REWARDED);
    }

}
