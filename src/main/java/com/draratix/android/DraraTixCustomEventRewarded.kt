/*
 * Bridges Google Mobile Ads mediation to the DraraTix SDK for rewarded ads. loadRewardedAd checks
 * the context and server parameters, stores the placement name, then asks DraraTixInitController
 * to initialize the SDK with a RewardedInitListener holding this adapter and the load callback.
 * showAd later looks the placement up by that stored name, so a load must come first.
 */
package com.draratix.android

import android.content.Context
import android.util.Log

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.mediation.VersionInfo
import com.draratix.android.sdk.core.DraraTix
import com.draratix.android.sdk.placement.Placement

class DraraTixCustomEventRewarded : Adapter(), MediationRewardedAd {

    /**
     * Stays null until set from elsewhere in the module; while null, showAd's failure report is
     * dropped.
     */
    internal var rewardedAdCallback: MediationRewardedAdCallback? = null

    /**
     * Empty until loadRewardedAd assigns it; rewardedPlacement reads it on every access.
     */
    private var placementName = ""

    override fun initialize(
            context: Context,
            initializationCompleteCallback: InitializationCompleteCallback,
            mediationConfigurations: List<MediationConfiguration>
    ) {
        // Only logs; setup happens per request in loadRewardedAd.
        Log.d(TAG, "DraraTixCustomEventRewarded initialize not supported.")
    }

    override fun getVersionInfo(): VersionInfo {
        return VersionInfo(0, 0, 331)
    }

    override fun getSDKVersionInfo(): VersionInfo {
        // "5.1.2" splits into 5, 1 and 2 on each call.
        val splits = "5.1.2".split(".").toTypedArray()
        return VersionInfo(splits[0].toInt(), splits[1].toInt(), splits[2].toInt())
    }

    override fun loadRewardedAd(
        adConfiguration: MediationRewardedAdConfiguration,
        mediationAdLoadCallback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    ) {
        Log.d(TAG, "loadRewardedAd")
        val context = adConfiguration.context
        if (isInvalidContext(context)) {
            // Every failure here uses code 3 with the "DraraTix" domain.
            mediationAdLoadCallback.onFailure(AdError(3, "Context is invalid", "DraraTix"))
            return
        }

        val mediationExtras = adConfiguration.mediationExtras
        val serverParameters = adConfiguration.serverParameters
        val credentials = getParametersFromBundle(serverParameters)
        if (credentials == null) {
            mediationAdLoadCallback.onFailure(AdError(3, "Server parameters are null", "DraraTix"))
            return
        }

        val distributorId: String? = getDistributorId(credentials)
        // Assigned before the distributor check, so a load that fails below still replaces the
        // previous placement name.
        placementName = getPlacementName(credentials, "Rewarded")
        val userID = getUserID(mediationExtras)
        val consentStatus = getConsentStatus(mediationExtras)
        if (distributorId == null) {
            Log.e(TAG, "Distributor is invalid, initialization failed")
            mediationAdLoadCallback.onFailure(AdError(3, "Distributor is invalid, initialization failed", "DraraTix"))
            return
        }
        // The listener gets this adapter, so the load result can be reported with it once
        // initialization finishes.
        DraraTixInitController.initializeSDKWithDistributorId(
            context = context,
            distributorId = distributorId,
            userId = userID,
            consentStatus = consentStatus,
            listener = RewardedInitListener(this, mediationAdLoadCallback)
        )
    }


    override fun showAd(context: Context) {
        Log.d(TAG, "showAd")
        // Each use of rewardedPlacement fetches the placement again, so the availability check and
        // the show both use the current placementName.
        if (rewardedPlacement.isAdAvailable()) {
            rewardedPlacement.showAd()
        } else {
            Log.w(TAG, "No ad available when requesting to show a rewarded ad.")
            rewardedAdCallback?.let {
                it.onAdFailedToShow(AdError(3, "No ad available when requesting to show a rewarded ad.", "DraraTix"))
            }
        }
    }

    /**
     * Computed, not cached: changing placementName changes which placement this returns.
     */
    val rewardedPlacement: Placement
        get() = DraraTix.getPlacement(placementName)

    companion object {
        private const val TAG = "DraraTixRewarded"
    }
}
