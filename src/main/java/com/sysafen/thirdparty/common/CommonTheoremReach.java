/*
 * Wraps the TheoremReach survey SDK as a shared instance that adapters reach through
 * getInstance(). initializeSdkImpl checks the API level, consent and metadata, then starts
 * TheoremReach and registers callbacks that fan events out to two SdkListener slots. Survey
 * availability goes to both slots, but reward-center open, close and reward events go only to the
 * slot that matches showingAdType, so an adapter must call setShowingAdType before it opens the
 * reward center. Adapters attach their listener only after isConfigured() returns true. Activity
 * resume and pause and advertising-ID callbacks are forwarded to the TheoremReach instance.
 */
package com.sysafen.thirdparty.common;

import android.app.Activity;

import co.enhance.core.DataConsent;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.CommonSdk;
import com.sysafen.enhance.sdks.implementation.OfferwallSdk;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;

import theoremreach.com.theoremreach.TheoremReach;
import theoremreach.com.theoremreach.TheoremReachMomentListener;
import theoremreach.com.theoremreach.TheoremReachRewardListener;
import theoremreach.com.theoremreach.TheoremReachSurveyAvailableListener;
import theoremreach.com.theoremreach.TheoremReachSurveyListener;

public class CommonTheoremReach extends CommonSdk {
	
	public static final String SDK_ID = "theoremreach";
	public static final String SDK_NAME = "TheoremReach";
	public static final String SDK_VERSION = "3.4.6";

	/* Lifecycle */
	static CommonTheoremReach m_instance;
	boolean m_initialized;
	boolean m_configured; // SDK is initialized, and configured to use this particular SDK.
	private String apiKey;
	/**
	 * Filled by advertisingIdObtained. If it has not arrived when initializeSdkImpl runs,
	 * TheoremReach starts with whatever this holds (null before the first call), and an ID that
	 * arrives later is pushed with setUserId.
	 */
	private String advertisingId;

	public enum AdType {
		REWARDED,
		OFFERWALL
	}


	public interface SdkListener {
		public void onSurveyAvailable(boolean available);
		public void onRewardCenterClosed();
		public void onRewardCenterOpened();
		public void onReward(int amount);
	}
	/**
	 * Decides which listener gets reward-center open/close and reward events. While it is null,
	 * neither listener gets them. A REWARDED value with no rewarded listener registered is not
	 * redirected to the offerwall listener.
	 */
	private AdType showingAdType;
	private SdkListener rewardedSdkListener;
	private SdkListener offerwallSdkListener;
	
	/* Factory */
	public static CommonTheoremReach getInstance() {
		return m_instance;
	}
	
	/**
	 * The first constructed instance becomes the one getInstance() returns, and later instances
	 * are never published. Before any construction, getInstance() returns null, which the adapters
	 * check.
	 */
	public CommonTheoremReach() {
		if ( m_instance == null )
			m_instance = this;
	}
	
	@Override
	protected void initializeSdkImpl() {
		if ( android.os.Build.VERSION.SDK_INT < 15 ) {
			logError("TheoremReach requires at least Android API v15 to work. Currently Android API is: " + android.os.Build.VERSION.SDK_INT);
			return;
		}
		
		// Read before the consent check, so getApiKey() reports the key even when initialization
		// stops early.
		this.apiKey = RewardedAdSdk.getStringMetadata("fgl.theoremreach.api_key");

		// If consent is required, but user has not opted in, don't initialize
		if ( Enhance.getGdprApplies() && ! isDataConsentOptedIn() ) {
			logDebug( "Can't use TheoremReach, because user is in EU and data consent is opted-out." );
			return;
		}

		// Stops unless there is an API key and at least one of the rewarded or offerwall flags is
		// set; either flag alone is enough to start the shared SDK.
		if ( this.apiKey == null || ( ! RewardedAdSdk.getBooleanMetadata("fgl.theoremreach.rewarded.enabled") && ! OfferwallSdk.getBooleanMetadata("co.enhance.theoremreach.offerwall.enabled"))) {
			logDebug( "not configured" );
			return;
		}
		
		try {
			logDebug( "initialize SDK" );
			// Initialization runs only when consent is opted in, whether or not GDPR applies.
			// Otherwise the method falls through with m_configured still false, so no adapter will
			// attach.
			if ( isDataConsentOptedIn() ) {
				TheoremReach.initWithApiKeyAndUserIdAndActivityContext(
						this.apiKey,
						this.advertisingId,
						Enhance.getForegroundActivity());

				TheoremReach.getInstance().setTheoremReachSurveyAvailableListener(new TheoremReachSurveyAvailableListener()
				{
					public void theoremreachSurveyAvailable(boolean isSurveyAvailable)
					{
						logDebug("theoremreachSurveyAvailable [available: " + isSurveyAvailable +"]");
						// Availability goes to every registered listener regardless of
						// showingAdType, because either adapter may show next.
						if (rewardedSdkListener != null) {
							rewardedSdkListener.onSurveyAvailable(isSurveyAvailable);
						}
						if (offerwallSdkListener != null) {
							offerwallSdkListener.onSurveyAvailable(isSurveyAvailable);
						}
					}
				});
				TheoremReach.getInstance().setTheoremReachSurveyListener(new TheoremReachSurveyListener()
				{
					@Override
					public void onRewardCenterClosed()
					{
						logDebug("onRewardCenterClosed");
						// The else-if means at most one listener gets each event, chosen by
						// showingAdType.
						if (rewardedSdkListener != null && showingAdType == AdType.REWARDED) {
							rewardedSdkListener.onRewardCenterClosed();
						}
						else if (offerwallSdkListener != null && showingAdType == AdType.OFFERWALL) {
							offerwallSdkListener.onRewardCenterClosed();
						}
					}
					@Override
					public void onRewardCenterOpened()
					{
						logDebug("onRewardCenterOpened");
						if (rewardedSdkListener != null && showingAdType == AdType.REWARDED) {
							rewardedSdkListener.onRewardCenterOpened();
						}
						else if (offerwallSdkListener != null && showingAdType == AdType.OFFERWALL) {
							offerwallSdkListener.onRewardCenterOpened();
						}
					}

				});
				TheoremReach.getInstance().setTheoremReachRewardListener(new TheoremReachRewardListener(){
					@Override
					public void onReward(int amount) {
						logDebug("onReward [amount: " + amount + "]");
						if (rewardedSdkListener != null && showingAdType == AdType.REWARDED) {
							rewardedSdkListener.onReward(amount);
						}
						else if (offerwallSdkListener != null && showingAdType == AdType.OFFERWALL) {
							offerwallSdkListener.onReward(amount);
						}
					};
				});
				// Moment surveys are only logged; they reach neither listener.
				TheoremReach.getInstance().setTheoremReachMomentListener(new TheoremReachMomentListener() {
					@Override
					public void onMomentSurveyOpened() {
						logDebug("onMomentSurveyOpened");
					}
					@Override
					public void onMomentSurveyClosed() {
						logDebug("onMomentSurveyClosed");
					}

					@Override
					public void onMomentSurveyReceived(int reward) {
						logDebug("onMomentSurveyReceived [amount: " + reward + "]");
					}

					@Override
					public void onMomentSurveyCompleted() {
						logDebug("onMomentSurveyCompleted");
					}

					@Override
					public void onMomentSurveyNotEligible() {
						logDebug("onMomentSurveyNotEligible");
					}
				});
				// Treats the current foreground activity as resumed straight away; later resumes
				// arrive through activityOnResume.
				TheoremReach.getInstance().onResume(Enhance.getForegroundActivity());
				// Set last, so a throw anywhere above leaves the SDK unconfigured and adapters
				// that check isConfigured() stay inactive.
				m_configured = true;
			}
		}
		catch ( Exception exception ) { exception.printStackTrace(); }
		catch ( Error error ) { error.printStackTrace(); }
	}
	
	@Override
	protected void onDataConsentStatusChange(DataConsent.Status oldConsentStatus, DataConsent.Status newConsentStatus) {
	}
	
	/* Options */
	
	@Override
	public DataConsent.Type getRecommendedDataConsentType() {
		return DataConsent.Type.API;
	}
	
	@Override
	public boolean requiresDataConsent() {
		return true;
	}
	
	@Override
	public boolean autoConfirmDataConsentOptIn() {
		return true;
	}
	
	/* Getters */
	
	public String getSdkId() {
		return SDK_ID;
	}
	
	public String getSdkName() {
		return SDK_NAME;
	}
	
	public String getSdkVersion() {
		return SDK_VERSION;
	}
	
	/* Configuration */

	public String getApiKey() {
		return apiKey;
	}

	public boolean isConfigured() {
		return m_configured;
	}

	/* Visibility */
	public void activityOnResume(Activity activity ) {
		super.activityOnResume( activity );
		try {
			// Runs even if initialization never happened. Any failure from TheoremReach is caught
			// and printed rather than passed up to the lifecycle caller.
			TheoremReach.getInstance().onResume(activity);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}

	}
	
	@Override
	public void activityOnPause(Activity activity) {
		super.activityOnPause(activity);

		try {
			// Same handling as onResume: failures are printed and swallowed.
			TheoremReach.getInstance().onPause();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void advertisingIdObtained( String advertisingId ) {
		this.advertisingId = advertisingId;
		// Before configuration the ID is only stored and then passed at init time; after
		// configuration it is applied to the running SDK.
		if (m_configured) {
			try {
				TheoremReach.getInstance().setUserId(advertisingId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/* Events */
	public void setShowingAdType(AdType shownAdtype) {
		// Must be set before showRewardCenter so the routed reward and close callbacks reach the
		// caller's listener. The value stays until it is changed again.
		this.showingAdType = shownAdtype;
	}

	public void setRewardedSdkListener(SdkListener rewardedSdkListener) {
		this.rewardedSdkListener = rewardedSdkListener;
	}

	public void setOfferwallSdkListener(SdkListener offerwallSdkListener) {
		this.offerwallSdkListener = offerwallSdkListener;
	}
}
