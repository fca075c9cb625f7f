package com.melvinor.smurfsandroid.adnetwork;

import android.app.Activity;
import android.content.Intent;

import com.melvinor.smurfsandroid.SmurfsAndroid;
import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;
import com.fyber.requesters.OfferWallRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.VirtualCurrencyCallback;
import com.fyber.requesters.VirtualCurrencyRequester;
import com.fyber.user.User;
import com.cyreria.Log;

/**
 * Wraps the Fyber offer wall as a small state machine: it shows the wall, reports when it closes,
 * and queries the virtual currency server for rewards. All results go to the SmurfsAndroid
 * listener.
 */
public class FyberOfferwall {

	static public final String TAG = "AdNetworkMediation";

	/**
	 * onActivityResult claims every result carrying this code, so no other startActivityForResult
	 * in the same activity may reuse it.
	 */
	private static final int OFFER_WALL_REQUEST_CODE = 5002;

	// mOfferWallState handling
	private static final int OFFERWALLSTATE_IDLE 					= 0;
	/**
	 * IDLE and DISMISSED are the only states from which a new wall or reward request starts. In
	 * every other state, showOfferWall and requestOfferWallReward do nothing.
	 */
	private static final int OFFERWALLSTATE_SHOWREQUESTED 				= 1;
	private static final int OFFERWALLSTATE_OPEN 					= 2;
	private static final int OFFERWALLSTATE_DISMISSED 					= 3;
	private static final int OFFERWALLSTATE_REWARDREQUESTED             = 4;

	// Smurf facts
	private static final int MAXIMUM_FYBER_DELTA_OF_COINS = 2000;

	// Fyber keys allocated to app
	private static final String	FYBER_GOOGLE_APP_ID = "YOUR_FYBER_GOOGLE_APP_ID";
	private static final String FYBER_GOOGLE_SECURITY_TOKEN = "YOUR_FYBER_GOOGLE_SECURITY_TOKEN";
	private static final String FYBER_AMAZON_APP_ID = "YOUR_FYBER_AMAZON_APP_ID";
	private static final String FYBER_AMAZON_SECURITY_TOKEN = "YOUR_FYBER_AMAZON_SECURITY_TOKEN";
	private String APP_ID;
	private String SECURITY_TOKEN;

	private static final String FYBER_TEST_APP_ID = "YOUR_FYBER_TEST_APP_ID";
	private static final String FYBER_TEST_APP_SECURITY_TOKEN = "YOUR_FYBER_TEST_APP_SECURITY_TOKEN";

	private static final boolean USE_FYBER_TEST_APP = false;	// use Google Play ID (false) or Test-ID (true)
	private static final boolean NOTIFY_USER_ON_COMPLETION = false;
	private static final boolean NOTIFY_USER_ON_REWARD = false;

	private int mOfferWallState = OFFERWALLSTATE_IDLE;

	// instance vars
	private Activity mActivity = null;		// keep activity for later
	private boolean mInitFyberOnResume = false;
	private SmurfsAndroid mEventListener = null;

	/*
	 * Offer Wall
	 */

	private RequestCallback mOfferWallRequestCallback = new RequestCallback() {

		/**
		 * Indicates at least one advertisement was returned for the user
		 * @param intent to display the OfferWall SDK Activity
		 */
		@Override
		public void onAdAvailable(Intent intent) {
			Log.d(TAG, "Offer Wall - ads are available");
			if (intent!=null) {
				doShowOfferWall(intent);
			}
			else {
				doDismissOfferWall(1);
			}
		}

		/**
		 * Indicates no offers were returned for the user
		 * @param format the requested advertisement format
		 */
		@Override
		public void onAdNotAvailable(AdFormat format) {
			Log.d(TAG, "Offer Wall - No ad available");
			doDismissOfferWall(1);
		}

		/**
		 * Called when the request failed due to errors
		 * @param requestError one of the errors returned
		 *                     from {@link com.fyber.requesters.RequestError}
		 */
		@Override
		public void onRequestError(RequestError requestError) {
			Log.d(TAG, "Something went wrong with the request: " + requestError.getDescription());
			// Reasons 0 (wall closed) and 1 (no ad) are already taken, so the first RequestError
			// constant maps to 2 and the third to 4.
			int reason = requestError.ordinal() + 2;       //Move enum 0..n range to the 2..n+2 range of dismiss reasons
			doDismissOfferWall(reason);
		}
	};

	private VirtualCurrencyCallback mOfferWallVirtualCurrencyCallback = new VirtualCurrencyCallback() {

		/**
		 * When the VirtualCurrencyResponse is broadcast
		 * @param virtualCurrencyResponse response data
		 */
		@Override
		public void onSuccess(VirtualCurrencyResponse virtualCurrencyResponse) {
			double delta = virtualCurrencyResponse.getDeltaOfCoins();
			String currencyName = virtualCurrencyResponse.getCurrencyName();
			String transactionId = virtualCurrencyResponse.getLatestTransactionId();
			String currencyId = virtualCurrencyResponse.getCurrencyId();

			Log.d(TAG, "Offer Wall VCS Response currency: " + currencyName + ", lastTransactionId: " + transactionId + ", currencyId: " + currencyId + " and delta of: " + delta);
			// Returning to IDLE before notifying the listener lets the listener issue the next
			// reward request right away.
			mOfferWallState = OFFERWALLSTATE_IDLE;

			// cap the reward at the maximum delta
			final int cappedDelta = Math.min((int)delta, MAXIMUM_FYBER_DELTA_OF_COINS);
			// The (int) cast truncates toward zero before the cap. For example, 2500.9 becomes
			// 2500 and then 2000, and 12.7 becomes 12. Negative deltas pass through unchanged.
			mEventListener.onVirtualCurrencyResponseOfferWall(currencyName,currencyId,cappedDelta);
		}

		/**
		 * In case there was any error when attempting to perform a request,
		 * e.g. no network connection, or a Security Token was not set
		 * @param e error data
		 */
		@Override
		public void onRequestError(RequestError e) {
			Log.d(TAG, "Offer Wall VCS onRequestError " + e.name() + " " + e.getDescription());
			// Every outcome, success or error, returns to IDLE so that a later reward request is
			// not blocked.
			mOfferWallState = OFFERWALLSTATE_IDLE;
			mEventListener.onVirtualCurrencyFailWithErrorOfferWall(e.getDescription(), e.name());

		}

		/**
		 * In case there was any error received from the Virtual Currency Server,
		 * e.g. the user id parameter was missing
		 * @param virtualCurrencyErrorResponse error data
		 */
		@Override
		public void onError(VirtualCurrencyErrorResponse virtualCurrencyErrorResponse) {
			Log.d(TAG, "Offer Wall VCS Response error " + virtualCurrencyErrorResponse.getErrorCode() + " " + virtualCurrencyErrorResponse.getErrorMessage());
			mOfferWallState = OFFERWALLSTATE_IDLE;
			mEventListener.onVirtualCurrencyFailWithErrorOfferWall(virtualCurrencyErrorResponse.getErrorMessage(), virtualCurrencyErrorResponse.getErrorCode());
		}
	};

	/*
	 * Public methods
	 */

	public void onCreate(Activity activity, AdNetworkEventListener listener, boolean initFyberOnResume) {
		// The cast throws ClassCastException unless the listener is a SmurfsAndroid.
		mEventListener = (SmurfsAndroid) listener;
		mActivity = activity;
		mInitFyberOnResume = initFyberOnResume;

		// The Kindle build always uses the Amazon keys, whatever USE_FYBER_TEST_APP says.
		if (SmurfsAndroid.amazonKindle) {
			APP_ID = FYBER_AMAZON_APP_ID;
			SECURITY_TOKEN = FYBER_AMAZON_SECURITY_TOKEN;
		}
		else {
			if (USE_FYBER_TEST_APP) {
				APP_ID = FYBER_TEST_APP_ID;
				SECURITY_TOKEN = FYBER_TEST_APP_SECURITY_TOKEN;
			} else {
				APP_ID = FYBER_GOOGLE_APP_ID;
				SECURITY_TOKEN = FYBER_GOOGLE_SECURITY_TOKEN;
			}
		}
	}

	public void onResume() {
		// This reset on every resume clears a state left pending while paused, such as a request
		// whose callback never arrived.
		resetOfferWallState();

		// init Fyber SDK
		if (mInitFyberOnResume) {
			Log.d(TAG, "Initializing Fyber Offerwall " + Fyber.RELEASE_VERSION_STRING + " with app id " + APP_ID);
			// When the flag is set, Fyber is started again on every resume. An
			// IllegalArgumentException is only logged, so resume continues without a started SDK.
			try {
				Fyber.Settings fyberSettings = Fyber.with(APP_ID, mActivity)
						.withSecurityToken(SECURITY_TOKEN)
						.start();

				fyberSettings.notifyUserOnCompletion(NOTIFY_USER_ON_COMPLETION);
				fyberSettings.notifyUserOnReward(NOTIFY_USER_ON_REWARD);

			} catch (IllegalArgumentException e) {
				Log.e(TAG, "IllegalArgumentException: " + e.getLocalizedMessage());
			}
		}
	}

	public void onPause() {
	}

	public void setTargetedAdsEnabled(boolean enabled) {
		User.setGdprConsent(enabled, mActivity);
	}

	/**
	 * Returns true only for OFFER_WALL_REQUEST_CODE, so the caller can pass other results on.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
		boolean ret = false;

		switch (requestCode) {
			case OFFER_WALL_REQUEST_CODE:
				ret = true;
				onActivityResultOfferWall(resultCode,intent);
				break;
		}

		return ret;
	}

	private void onActivityResultOfferWall(int resultCode, Intent intent) {
		// always report end of offer wall activity
		doDismissOfferWall(0);
	}

	public void showOfferWall() {
		switch (mOfferWallState) {
			case OFFERWALLSTATE_IDLE:
			case OFFERWALLSTATE_DISMISSED:
				// The state is set before the request, so repeated calls while it is pending land
				// in SHOWREQUESTED and are ignored.
				mOfferWallState = OFFERWALLSTATE_SHOWREQUESTED;
				OfferWallRequester.create(mOfferWallRequestCallback).closeOnRedirect(true).request(mActivity);
				break;
			case OFFERWALLSTATE_OPEN:
				// no reset here, will auto reset when OW is dismissed
				break;
			case OFFERWALLSTATE_SHOWREQUESTED:
			case OFFERWALLSTATE_REWARDREQUESTED:
				// no action here, only allow 1 requester for each state
				break;
		}
	}

	public void resetOfferWallState() {
		mOfferWallState = OFFERWALLSTATE_IDLE;
	}

	private void doShowOfferWall(Intent intent) {
		// The state stays OPEN until onActivityResult dismisses the wall with reason 0.
		mOfferWallState = OFFERWALLSTATE_OPEN;
		mEventListener.onOfferWallStarted();

		mActivity.startActivityForResult(intent, OFFER_WALL_REQUEST_CODE);
	}

	/**
	 * Reasons are 0 when the wall closes normally, 1 when there is no ad or a null intent, and 2
	 * or more when the request fails.
	 */
	private void doDismissOfferWall(int reason) {
		mOfferWallState = OFFERWALLSTATE_DISMISSED;
		mEventListener.onOfferWallDismissed(reason);
	}

	public void requestOfferWallReward() {
		switch (mOfferWallState) {
			case OFFERWALLSTATE_IDLE:
			case OFFERWALLSTATE_DISMISSED:
				// Only the "smurfberry" currency is queried. A reward request is ignored while the
				// wall is OPEN.
				mOfferWallState = OFFERWALLSTATE_REWARDREQUESTED;
				VirtualCurrencyRequester.create(mOfferWallVirtualCurrencyCallback).forCurrencyId("smurfberry").request(mActivity);
				break;
			case OFFERWALLSTATE_OPEN:
				break;
			case OFFERWALLSTATE_REWARDREQUESTED:
			case OFFERWALLSTATE_SHOWREQUESTED:
				// no action here, only allow 1 requester for each state
				break;
		}
	}

}
