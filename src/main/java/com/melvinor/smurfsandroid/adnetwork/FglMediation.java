/*
 * Offer-wall adapter that keeps granted currency in a persistent option under
 * FglOnCurrencyGranted. storeOfferwallReward adds to that total, and requestOfferWallReward drains
 * it and reports the amount to the game as Smurfberry currency. Showing the offer wall, rewarded
 * video and surveys do nothing here, and onCreate only runs the base setup.
 */
package com.melvinor.smurfsandroid.adnetwork;

import android.app.Activity;

import com.melvinor.smurfsandroid.CC_Android;
import com.cyreria.Log;

public class FglMediation extends AdNetworkBase {
	
	public static final String ON_CURRENCY_GRANTED = "FglOnCurrencyGranted";
	private static final int OFFERWALLSTATE_IDLE = 0;
	private static final int OFFERWALLSTATE_SHOWREQUESTED = 1;
	private static final int OFFERWALLSTATE_OPEN = 2;
	private static final int OFFERWALLSTATE_DISMISSED = 3;
	private static final int OFFERWALLSTATE_REWARDREQUESTED = 4;
	private int mOfferWallState=OFFERWALLSTATE_IDLE;

	@Override
	public void onCreate(Activity activity,AdNetworkEventListener event_listener){
		super.onCreate(activity, event_listener);
	}


	@Override
	public void showOfferWall() {
	}

    public void setTargetedAdsEnabled(boolean bEnabled)
    {
	}

	@Override
	public void resetOfferWallState()
	{
		mOfferWallState = FglMediation.OFFERWALLSTATE_IDLE;	
	}


	@Override
	public void requestOfferWallReward() {


		// The state is REWARDREQUESTED only for the length of this synchronous call and ends IDLE;
		// the listener receives 0 when nothing was pending.
		mOfferWallState=FglMediation.OFFERWALLSTATE_REWARDREQUESTED;
		
		int iReward=getAndResetOfferwallReward();
		Log.i(TAG, "requestOfferWallReward - report "+iReward);
									
		mEventListener.onVirtualCurrencyResponseOfferWall("Smurfberry", "smurfberry", iReward);
		mOfferWallState = FglMediation.OFFERWALLSTATE_IDLE;
	}	

	@Override
	public void requestRewardedVideo(boolean userInitiated, String contentID)
	{
	}


	private synchronized void storeOfferwallReward(int amount) {

		// Read, add and write all happen under this instance's lock, which
		// getAndResetOfferwallReward also takes, so a grant cannot fall between its read and
		// reset; for example, 30 pending plus 20 granted stores 50.
		int iCurOfferwallReward = CC_Android.fromNative_CCOptionsGetInt(FglMediation.ON_CURRENCY_GRANTED, 0);
		int iNewOfferwallReward = iCurOfferwallReward + amount;		
				
		CC_Android.fromNative_CCOptionsSetInt(FglMediation.ON_CURRENCY_GRANTED, iNewOfferwallReward);
		Log.i("AdNetworkMediation", "addCurrency "+iCurOfferwallReward+" -> "+iNewOfferwallReward+")");
	}

	/**
	 * This Function resets the current reward that has been granted to the Game by the SDK and returns the amount of reward the Game has not received
	 * @return - the amount of reward that has not been sent
	 */
	private synchronized int getAndResetOfferwallReward() {
		int iCurOfferwallReward = CC_Android.fromNative_CCOptionsGetInt(FglMediation.ON_CURRENCY_GRANTED, 0);
		// A zero total is returned without writing the option back.
		if (iCurOfferwallReward != 0)
		{
			CC_Android.fromNative_CCOptionsSetInt(FglMediation.ON_CURRENCY_GRANTED, 0);
		}
		return iCurOfferwallReward;
	}

	@Override
	public boolean isRewardedSurveyReady()
	{
		return false;
	}

	@Override
	public void showRewardedSurvey()
	{

	}
}
