/*
 * Ad-network adapter that keeps the AdNetworkBase interface without calling any ad SDK: its
 * overrides are empty or only log. onResume and onPause also run the base behaviour.
 */
package com.melvinor.smurfsandroid.adnetwork;

import android.app.Activity;

import com.cyreria.Log;

public class DigitalTurbineMediation extends AdNetworkBase
{
	// Put the Digital Turbine credentials in here
	public static final String DT_PLACEMENT_ID = "YOUR_DT_PLACEMENT_ID";
	public static final String DT_APP_ID = "YOUR_DT_APP_ID";

	public static final String DT_OFW_APP_ID_DEV = "YOUR_DT_OFW_APP_ID_DEV";
	public static final String DT_OFW_CLIENT_SECURITY_TOKEN_DEV = "YOUR_DT_OFW_CLIENT_SECURITY_TOKEN_DEV";
	public static final String DT_OFW_APP_ID_PROD = "YOUR_DT_OFW_APP_ID_PROD";
	public static final String DT_OFW_CLIENT_SECURITY_TOKEN_PROD = "YOUR_DT_OFW_CLIENT_SECURITY_TOKEN_PROD";

	public static final String ON_CURRENCY_GRANTED = "IronsourceOnCurrencyGranted";

	private static final int OFFERWALLSTATE_IDLE = 0;
	private static final int OFFERWALLSTATE_SHOWREQUESTED = 1;
	private static final int OFFERWALLSTATE_OPEN = 2;
	private static final int OFFERWALLSTATE_DISMISSED = 3;
	private static final int OFFERWALLSTATE_REWARDREQUESTED = 4;
	private int mOfferWallState=OFFERWALLSTATE_IDLE;

	private Activity currentActivity;

	@Override
	public void onCreate(Activity activity, AdNetworkEventListener event_listener) {
	}

    /**
     * Takes no action for either value, unlike adapters that forward the choice to their SDK
     * privacy settings.
     */
    public void setTargetedAdsEnabled(boolean bEnabled)
    {
	}

	@Override
	public void onResume(){
		super.onResume();
		Log.d(TAG, "onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}

	@Override
	public void requestOfferWallReward() {
		// Only logs, so the listener receives no reward callback from this adapter.
		Log.i(TAG, "DigitalTurbineMediation: requestOfferWallReward End");
	}

	@Override
	public void showOfferWall() {
	}

	@Override
	public void resetOfferWallState()
	{
		Log.d(TAG, "DigitalTurbineMediation resetOfferWallState");
	}

	public void showMediationDebugger(){
		Log.i(TAG, "DigitalTurbineMediation: showMediationDebugger");
	}

	/**
	 * Empty, so the game receives none of the rewarded-video callbacks from this adapter.
	 */
	public void requestRewardedVideo(boolean userInitiated, String contentID)
	{
	}

	private synchronized void storeOfferwallReward(int amount) {
	}

	/**
	 * Always returns 0, reporting no pending offer-wall reward.
	 */
	private synchronized int getAndResetOfferwallReward() {
		return 0;
	}

}
