/*
 * Offerwall adapter that shows the TheoremReach reward center through the shared
 * CommonTheoremReach wrapper. initializeSdkImpl attaches sdkListener once the wrapper is
 * configured. The wrapper then reports survey availability, reward-center closing and rewards,
 * which this class turns into ready, unavailable, completed and currency-granted events.
 * showOfferwall sets the wrapper's showing type to OFFERWALL so those reward and close callbacks
 * are routed here.
 */
package com.sysafen.thirdparty.offerwall;

import co.enhance.core.DataConsent;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.OfferwallSdk;
import com.sysafen.thirdparty.common.CommonTheoremReach;

import theoremreach.com.theoremreach.TheoremReach;

public class OfferwallTheoremReach extends OfferwallSdk
{
	/* Lifecycle */
	boolean m_isConfigured;
	boolean m_isReady;

	private String placementId;
	private CommonTheoremReach.SdkListener sdkListener = new CommonTheoremReach.SdkListener() {
		@Override
		public void onSurveyAvailable(boolean available) {
			logDebug("onSurveyAvailable [available: " + available + "]");
			if (available) {
				logDebug("onSurveyAvailable");
				// Readiness comes only from this callback: showOfferwall clears it, and it returns
				// when the wrapper reports surveys again.
				m_isReady = true;
				onOfferwallReady();
			}
			else {
				logDebug("onSurveyUnavailable");
				m_isReady = false;
				onOfferwallUnavailable();
			}
		}

		@Override
		public void onRewardCenterClosed() {
			logDebug("onRewardCenterClosed");
			// Completion is signalled on close whether or not a reward was paid.
			onOfferwallCompleted();
		}

		@Override
		public void onRewardCenterOpened() {
			logDebug("onRewardCenterOpened");
		}

		@Override
		public void onReward(int amount) {
			logDebug("onReward [amount: " + amount + "]");
			// Each reward callback is dispatched as it comes, with no zero check and no waiting
			// for the close.
			applyReward(amount);
		}
	};

	@Override
	protected void initializeSdkImpl() {
		this.placementId = OfferwallSdk.getStringMetadata("co.enhance.theoremreach.offerwall.placement_id");
		// An empty metadata value is treated as absent, so no placement is set on the SDK at show
		// time.
		if (this.placementId != null && this.placementId.equals("")) {
			this.placementId = null;
		}

		// Depends on the wrapper having finished its own initialization; otherwise the listener is
		// never attached and every show fails.
		if ( ! OfferwallSdk.getBooleanMetadata("co.enhance.theoremreach.offerwall.enabled") || CommonTheoremReach.getInstance() == null || ! CommonTheoremReach.getInstance().isConfigured()) {
			logDebug( "rewarded ad not configured" );
			return;
		}
		
		try {
			logDebug( "configured" );
			CommonTheoremReach.getInstance().setOfferwallSdkListener(this.sdkListener);

			m_isConfigured = true;

		}
		catch ( Exception exception ) { exception.printStackTrace(); }
		catch ( Error error ) { error.printStackTrace(); }
	}
	

	@Override
	public boolean requiresDataConsent() {
		return CommonTheoremReach.getInstance().requiresDataConsent();
	}
	
	@Override
	public boolean autoConfirmDataConsentOptIn() {
		return CommonTheoremReach.getInstance().autoConfirmDataConsentOptIn();
	}
	
	@Override
	protected void onDataConsentStatusChange(DataConsent.Status oldConsentStatus, DataConsent.Status newConsentStatus) {
	}
	
	@Override
	public DataConsent.Type getRecommendedDataConsentType() {
		return CommonTheoremReach.getInstance().getRecommendedDataConsentType();
	}
	
	/* Rewards */

	private void applyReward(int amount) {
		Enhance.dispatchCurrentyGrantedEventToApp(amount);
	}
	
	/* Visibility */
	
	@Override
	public void forceHide() {
	}

	@Override
	public boolean showOfferwall() {
		return this.showOfferwall(null);
	}

	@Override
	public boolean showOfferwall(String placement) {
		if ( m_isConfigured && m_isReady && TheoremReach.getInstance().isSurveyAvailable() ) {
			try {
				logDebug( "show" );
				m_isReady = false;
				// Show ad
				this.onOfferwallShowing();
				// Reported unavailable right after showing, because the reward center is now in
				// use and m_isReady stays false until the next availability callback.
				this.onOfferwallUnavailable();
				m_isReady = false;
				// Set before showRewardCenter so the wrapper routes the center's reward and close
				// events to this adapter's listener rather than the rewarded one.
				CommonTheoremReach.getInstance().setShowingAdType(CommonTheoremReach.AdType.OFFERWALL);
				if (placementId != null) {
					TheoremReach.getInstance().setPlacementId(placementId);
				}
				TheoremReach.getInstance().showRewardCenter();

				return true;

			}
			catch ( Exception exception ) { exception.printStackTrace(); this.onOfferwallUnavailable(); return false; }
			catch ( Error error ) { error.printStackTrace(); this.onOfferwallUnavailable(); return false; }
		}
		else {
			logDebug( "not configured" );
			this.onOfferwallUnavailable();
			return false;
		}
	}
	
	/* Getters */
	
	public String getSdkId() {
		return "theoremreach";
	}
	
	public String getSdkName() {
		return "TheoremReach";
	}
	
	public String getSdkVersion() {
		return "3.4.6";
	}

}
