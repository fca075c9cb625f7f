/*
 * Starts the Vungle SDK for interstitial and rewarded ads and relays its events to registered
 * listeners. initializeSdkImpl reads the app id and the two enable flags from metadata. It also
 * gathers trimmed placement ids for the enabled formats, then calls Vungle.init with the
 * application context. Init success, init errors and auto-cache notices are forwarded to both the
 * interstitial and the rewarded listener, when set. Consent is pushed to Vungle when init succeeds
 * and again on every consent change once the SDK reports that it is initialized.
 */
package com.sysafen.thirdparty.common;

import android.app.Activity;

import co.enhance.core.DataConsent;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.CommonSdk;
import com.sysafen.enhance.sdks.implementation.InterstitialAdSdk;
import com.vungle.warren.InitCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import java.util.ArrayList;
import java.util.List;

public class CommonVungle extends CommonSdk {

	public static final String SDK_ID = "vungle";
	public static final String SDK_NAME = "Vungle";
	public static final String SDK_VERSION = "6.9.1";

	private boolean m_configured;

	private boolean isInterstitialEnabled;
	private boolean isRewardedEnabled;
	private List<String> placementList;

	private AdListener interstitialsListener;
	private AdListener rewardedAdsListener;

	/**
	 * Holds the first instance constructed; later constructions do not replace it.
	 */
	private static CommonVungle m_instance;

	/**
	 * Every method has an empty default, so listeners override only the events they need.
	 */
	public abstract static class AdListener{
		public void onSdkInitSuccess(){}
		public void onSdkInitError(Throwable throwable){}
		public void onAutoCacheAdAvailable(String placementRefenceId){}
	}

	public static CommonVungle getInstance(){
		return m_instance;
	}
	
	public CommonVungle() {
		if (m_instance == null)
			m_instance = this;
	}

	@Override
	public String getSdkId() {
		return SDK_ID;
	}

	@Override
	public String getSdkName() {
		return SDK_NAME;
	}

	@Override
	public String getSdkVersion() {
		return SDK_VERSION;
	}

	@Override
	protected void initializeSdkImpl() {
		super.initializeSdkImpl();

		String appId = Enhance.getStringMetadata("enhance.vungle.app_id");
		isInterstitialEnabled = InterstitialAdSdk.getBooleanMetadata("enhance.vungle.interstitial.enabled");
		isRewardedEnabled = InterstitialAdSdk.getBooleanMetadata("enhance.vungle.rewarded.enabled");

		// Rebuilt on each initialization; it holds up to two ids, the interstitial one first, and
		// blank or missing ids are left out.
		placementList = new ArrayList<>();

		if(isInterstitialEnabled){
			String interstitialPlacement = getPlacementFromManifestVar("enhance.vungle.interstitial.placement_id");
			if(interstitialPlacement != null)
				placementList.add(interstitialPlacement);
		}

		if(isRewardedEnabled){
			String rewardPlacement = getPlacementFromManifestVar("enhance.vungle.rewarded.placement_id");
			if(rewardPlacement != null)
				placementList.add(rewardPlacement);
		}

			// Setup needs an app id and at least one enabled format. For example, rewarded on,
			// interstitial off and an app id present still initializes; placement ids play no part
			// in this decision.
			if ((!isInterstitialEnabled && !isRewardedEnabled) || appId == null) {

			logDebug("not configured");

		} else {

			try {
				logDebug("initialize SDK");

				// Initialization uses the application instance rather than the foreground
				// activity.
				Vungle.init(
						appId,
						Enhance.getApplicationInstance(),
						new InitCallback() {

							@Override
							public void onSuccess() {
								logDebug("[Vungle.init] onSuccess");
								// GDPR and CCPA consent are both derived from the single opt-in
								// flag, using the same version string as
								// onDataConsentStatusChange.
								Vungle.updateConsentStatus(isDataConsentOptedIn()?Vungle.Consent.OPTED_IN:Vungle.Consent.OPTED_OUT, "1.0.0");
								Vungle.updateCCPAStatus(isDataConsentOptedIn()?Vungle.Consent.OPTED_IN:Vungle.Consent.OPTED_OUT);

								// The listener fields are read when the callback fires, so
								// listeners set after init was called still receive the event.
								if (interstitialsListener != null) {
									interstitialsListener.onSdkInitSuccess();
								}
								if (rewardedAdsListener != null) {
									rewardedAdsListener.onSdkInitSuccess();
								}
							}

							@Override
							public void onError(VungleException throwable) {
								// Init errors are logged and passed on to both listeners.
								logError("[Vungle.init] onError", throwable);
								if (interstitialsListener != null) {
									interstitialsListener.onSdkInitError(throwable);
								}
								if (rewardedAdsListener != null) {
									rewardedAdsListener.onSdkInitError(throwable);
								}
							}

							@Override
							public void onAutoCacheAdAvailable(String placementReferenceId) {
								logDebug("[Vungle.init] onAutoCacheAdAvailable -> placement: " + placementReferenceId);
								if (interstitialsListener != null) {
									interstitialsListener.onAutoCacheAdAvailable(placementReferenceId);
								}
								if (rewardedAdsListener != null) {
									rewardedAdsListener.onAutoCacheAdAvailable(placementReferenceId);
								}
							}
						}
				);

				// Set as soon as Vungle.init returns without throwing, whether or not onSuccess
				// has fired, so isConfigured does not mean ads are ready.
				m_configured = true;

			} catch (Exception e) {
				logError("exception initializing Vungle: " + e.toString(), e);
			} catch (Error e){
				logError("error initializing Vungle: " + e.toString(), e);
			}
		}
	}
	/**
	 * Returns the trimmed metadata value, or null when it is missing or blank; for example, " abc
	 * " becomes "abc" and "   " becomes null.
	 */
	private String getPlacementFromManifestVar(String varName){
		String placementId = Enhance.getStringMetadata(varName);
		if (placementId == null)
			return null;
		placementId = placementId.trim();
		if(placementId.equals(""))
			return null;
		return placementId;
	}

	@Override
	protected void onDataConsentStatusChange(DataConsent.Status oldStatus,
											 DataConsent.Status newStatus) {
		// Before the SDK is initialized, changes are ignored because onSuccess pushes the current
		// state itself; any status other than OPTED_IN is sent as opted out.
		if (isSdkInitialized()) {
			if(newStatus == DataConsent.Status.OPTED_IN){
				Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0");
				Vungle.updateCCPAStatus(Vungle.Consent.OPTED_IN);
			}else {
				Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0");
				Vungle.updateCCPAStatus(Vungle.Consent.OPTED_OUT);
			}

		}
	}
	

	/**
	 * Consent is required, confirmed automatically on opt-in and collected through the API type.
	 */
	@Override
	public boolean requiresDataConsent() {
		return true;
	}
	
	@Override
	public boolean autoConfirmDataConsentOptIn() {
		return true;
	}
	
	@Override
	public DataConsent.Type getRecommendedDataConsentType() {
		return DataConsent.Type.API;
	}

	@Override
	public boolean isConfigured() {
		return m_configured;
	}

	public void setInterstitialsListener(AdListener interstitialsListener) {
		this.interstitialsListener = interstitialsListener;
	}

	public void setRewardedAdsListener(AdListener rewardedAdsListener) {
		this.rewardedAdsListener = rewardedAdsListener;
	}

	@Override
	public void activityOnPause(Activity activity) {
		// Only logs, and only when configured; the resume handler below behaves the same way.
		if (m_configured) {
			try {
				logDebug("onPause");

			} catch (Exception e) {
				logError("exception in VunglePub.onPause: " + e.toString(), e);
			}catch (Error e){
				logError("error in VunglePub.onPause: " + e.toString(), e);
			}
		}
	}

	@Override
	public void activityOnResume(Activity activity) {
		if (m_configured) {
			try {
				logDebug("onResume");

			} catch (Exception e) {
				logError("exception in VunglePub.onResume: " + e.toString(), e);
			}catch (Error e){
				logError("error in VunglePub.onResume: " + e.toString(), e);
			}
		}
	}
}
