/*
 * Starts the Fyber offerwall and turns its virtual currency results into listener calls.
 * initializeSdkImpl reads an app id and a security token from metadata. It starts Fyber only when
 * both are present and the offerwall flag is on, and it sends the GDPR consent state first. After
 * setup, every activity resume runs updateVirtualCurrency, which allows one request at a time. The
 * result goes to the offerwall listener or the rewarded listener, depending on the request source
 * and on which listeners are set.
 */
package com.sysafen.thirdparty.common;

import android.app.Activity;

import co.enhance.core.DataConsent;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.CommonSdk;
import com.sysafen.enhance.sdks.implementation.OfferwallSdk;
import com.fyber.Fyber;
import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.VirtualCurrencyCallback;
import com.fyber.requesters.VirtualCurrencyRequester;
import com.fyber.user.User;

public class CommonFyberDirect extends CommonSdk {

	public static final String SDK_ID = "fyber_direct";
	public static final String SDK_NAME = "Fyber";
	public static final String SDK_VERSION = "9.0.0";

	/**
	 * Becomes true only after Fyber start returns without throwing; while it is false, consent
	 * changes are not forwarded to Fyber.
	 */
	private boolean m_configured;

	private String appId;
	private String securityToken;

	/**
	 * Holds the first instance constructed; later constructions leave it unchanged, so getInstance
	 * returns null until one exists.
	 */
	private static CommonFyberDirect m_instance;

	private VirtualCurrencyResultListener offerwallVCListener;
	private VirtualCurrencyResultListener rewardedVCListener;

	/**
	 * In-flight guard: set before a currency request and cleared at the start of each of the three
	 * callbacks, so overlapping calls are declined rather than queued.
	 */
	private boolean m_isCheckingCurrency = false;

	private static final String FYBER_METADATA_APP_ID = "fgl.fyber_direct.app_id";
	private static final String FYBER_METADATA_SECURITY_TOKEN = "fgl.fyber_direct.security_token";

	/**
	 * APP_EVENT marks checks started by activityOnResume; the other two are passed in by callers
	 * of updateVirtualCurrency.
	 */
	public enum VirtualCurrencyRequestSource{OFFERWALL,REWARDED,APP_EVENT}
	
	public interface VirtualCurrencyResultListener {
		void onVirtualCurrenctGranded( int currencyAmount );

		void onVirtualCurrencyNotChanged(VirtualCurrencyRequestSource vcRequestSource);
	}

	public CommonFyberDirect() {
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

		appId = Enhance.getStringMetadata(FYBER_METADATA_APP_ID);
		securityToken = Enhance.getStringMetadata(FYBER_METADATA_SECURITY_TOKEN);

		// A missing app id, a missing token or a disabled offerwall flag all skip setup and leave
		// m_configured false.
		if (appId == null || securityToken == null || !OfferwallSdk.getBooleanMetadata("fgl.fyber_direct.offerwall.enabled")) {

			logDebug("not configured");

		} else {

			@SuppressWarnings("unused")
			Activity activity = Enhance.getForegroundActivity();

			try {
				logDebug("initialize SDK");

				// Consent is set before start so Fyber begins with the current opt-in state.
				User.setGdprConsent(isDataConsentOptedIn(), Enhance.getForegroundActivity());

				Fyber.with(appId, Enhance.getForegroundActivity()).withSecurityToken(securityToken).start();

				m_configured = true;

			} catch (Exception e) {
				// Both Exception and Error are caught, so a failing SDK leaves the class
				// unconfigured instead of breaking the host's initialization.
				logError("exception in Fyber: " + e.toString(), e);
			} catch (Error e){
				logError("error in Fyber: " + e.toString(), e);
			}
		}
	}

	@Override
	protected void onDataConsentStatusChange(DataConsent.Status oldStatus,
											 DataConsent.Status newStatus) {
		try {
			// Before configuration, consent changes are dropped; setup reads the current consent
			// state itself.
			if (m_configured) {
				User.setGdprConsent(isDataConsentOptedIn(), Enhance.getForegroundActivity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}
	

	@Override
	public boolean requiresDataConsent() {
		// Consent is required, confirmed automatically on opt-in and collected through the API
		// type.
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
	public void activityOnResume(Activity activity) {
		super.activityOnResume(activity);
		// Runs on every resume, even when setup was skipped, because updateVirtualCurrency does
		// not check m_configured.
		updateVirtualCurrency(VirtualCurrencyRequestSource.APP_EVENT);
	}

	public void updateVirtualCurrency(final VirtualCurrencyRequestSource requestSource) {
		if (m_isCheckingCurrency) {
			logDebug("Checking Virtual Currency in progress. Request declined.");
		} else {
			m_isCheckingCurrency = true;
			VirtualCurrencyRequester.create(new VirtualCurrencyCallback() {					
				@Override
				public void onError(VirtualCurrencyErrorResponse error) {					
					logDebug("onError");
					// The flag is cleared before any listener runs, so a listener may start a new
					// check at once.
					m_isCheckingCurrency = false;

					// Failures are reported only for APP_EVENT and OFFERWALL checks, and only to
					// the offerwall listener; REWARDED failures produce no callback.
					if ((requestSource == VirtualCurrencyRequestSource.APP_EVENT || requestSource == VirtualCurrencyRequestSource.OFFERWALL) && offerwallVCListener!= null) {
						offerwallVCListener.onVirtualCurrencyNotChanged(requestSource);
					}


				}
				@Override
				public void onSuccess(VirtualCurrencyResponse response) {
					logDebug("onSuccess");
					m_isCheckingCurrency = false;

					int currencyAmount = (int) response.getDeltaOfCoins();

					// Only a positive delta counts as a grant; zero and negative deltas take the
					// not-changed path.
					if (currencyAmount > 0) {

						// Routing example with a delta of 5: APP_EVENT with an offerwall listener
						// set sends 5 to that listener; REWARDED sends 5 to the rewarded listener;
						// OFFERWALL with no offerwall listener falls back to the rewarded
						// listener.
						if ((requestSource != VirtualCurrencyRequestSource.APP_EVENT && requestSource != VirtualCurrencyRequestSource.OFFERWALL) || offerwallVCListener== null) {
							if (rewardedVCListener != null) {
								rewardedVCListener.onVirtualCurrenctGranded(currencyAmount);
							}
						} else {
							offerwallVCListener.onVirtualCurrenctGranded(currencyAmount);
						}

					} else {

						// With no positive delta, only an offerwall listener hears about it, and
						// only for APP_EVENT or OFFERWALL checks.
						if ((requestSource == VirtualCurrencyRequestSource.APP_EVENT || requestSource == VirtualCurrencyRequestSource.OFFERWALL) && offerwallVCListener!= null) {
							offerwallVCListener.onVirtualCurrencyNotChanged(requestSource);
						}
					}
				}
				@Override
				public void onRequestError(RequestError error) {
					logDebug("onRequestError");
					m_isCheckingCurrency = false;

					if ((requestSource == VirtualCurrencyRequestSource.APP_EVENT || requestSource == VirtualCurrencyRequestSource.OFFERWALL) && offerwallVCListener!= null) {
						offerwallVCListener.onVirtualCurrencyNotChanged(requestSource);
					}
				}

			}).request(Enhance.getForegroundActivity());
		}
	}

	@Override
	public boolean isConfigured() {
		return m_configured;
	}


	public static CommonFyberDirect getInstance(){
		return m_instance;
	}

	public void setOfferwallVCListener(VirtualCurrencyResultListener listener) {
		this.offerwallVCListener = listener;
	}

	public void setRewardedVCListener(VirtualCurrencyResultListener listener) {
		this.rewardedVCListener = listener;
	}

}
