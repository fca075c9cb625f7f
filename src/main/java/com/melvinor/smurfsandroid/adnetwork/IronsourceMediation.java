/*
 * Offer-wall adapter built on the Tapjoy SDK. onCreate creates the "OfferWall" placement, starts
 * loading its content and registers an earned-currency listener. That listener adds each grant to
 * a persistent total under IronsourceOnCurrencyGranted. showOfferWall opens the wall only when
 * content is loaded and no show or reward request is in progress, tracking this in
 * mOfferWallState. requestOfferWallReward drains the stored total and reports it to the game as
 * Smurfberry currency.
 */
package com.melvinor.smurfsandroid.adnetwork;

import android.app.Activity;

import com.melvinor.smurfsandroid.CC_Android;
import com.cyreria.Log;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPrivacyPolicy;
import com.tapjoy.TJStatus;
import com.tapjoy.Tapjoy;

public class IronsourceMediation extends AdNetworkBase
{
	// Put the IronSource credentials in here
    public static final String IS_OFW_SDK_KEY_PROD          = "YOUR_IS_OFW_SDK_KEY_PROD";
	private static final String INTERSTITIAL_AD_UNIT_ID     = "YOUR_INTERSTITIAL_AD_UNIT_ID";

	public static final String ON_CURRENCY_GRANTED = "IronsourceOnCurrencyGranted";

	private static final int OFFERWALLSTATE_IDLE = 0;
	private static final int OFFERWALLSTATE_SHOWREQUESTED = 1;
	private static final int OFFERWALLSTATE_OPEN = 2;
	private static final int OFFERWALLSTATE_DISMISSED = 3;
	private static final int OFFERWALLSTATE_REWARDREQUESTED = 4;
	/**
	 * showOfferWall refuses while the state is SHOWREQUESTED, OPEN or REWARDREQUESTED. Dismissal
	 * sets DISMISSED, requestOfferWallReward passes through REWARDREQUESTED back to IDLE, and
	 * resetOfferWallState forces IDLE.
	 */
	private int mOfferWallState=OFFERWALLSTATE_IDLE;

	private Activity currentActivity;

	// member variables for the Offerwall
	private TJPlacement offerwallPlacement;

	@Override
	public void onCreate(Activity activity, AdNetworkEventListener event_listener) {
		super.onCreate(activity,event_listener);
		// Must run before showOfferWall, which reads offerwallPlacement.
		setUpOfferWall();
		setEarnedCurrencyListener();
	}

	private void setUpOfferWall()
	{
		offerwallPlacement = Tapjoy.getPlacement("OfferWall", new TJPlacementListener()
		{
			@Override
			public void onRequestSuccess(TJPlacement placement) {
				Log.i(TAG, "Tapjoy Offerwall : onRequestSuccess ");
			}

			@Override
			public void onRequestFailure(TJPlacement placement, TJError error) {
				Log.i(TAG, "Tapjoy Offerwall : onRequestFailure ");
			}

			@Override
			public void onContentReady(TJPlacement placement) {
				Log.i(TAG, "Tapjoy Offerwall : onContentReady ");
			}

			@Override
			public void onContentShow(TJPlacement placement) {
				Log.i(TAG, "Tapjoy Offerwall : onContentShow ");
			}

			@Override
			public void onContentDismiss(TJPlacement placement) {
				Log.i(TAG, "Tapjoy Offerwall : onContentDismiss ");
				// DISMISSED lets a later showOfferWall proceed; status 0 tells the game the wall
				// was shown and closed, unlike the 1 sent when no content was ready.
				mOfferWallState = IronsourceMediation.OFFERWALLSTATE_DISMISSED;
				mEventListener.onOfferWallDismissed(0);
				getTJCurrencyBalance();
				// preload the content for the next time the offerwall is shown
				offerwallPlacement.requestContent();
			}

			@Override
			public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
				Log.i(TAG, "Tapjoy Offerwall : onPurchaseRequest ");
				// Purchase and reward action requests are acknowledged with completed() and grant
				// nothing here; currency arrives through the earned-currency listener.
				request.completed();
			}

			@Override
			public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
				Log.i(TAG, "Tapjoy Offerwall : onRewardRequest ");
				request.completed();
			}

			@Override
			public void onClick(TJPlacement placement) {
				Log.i(TAG, "Tapjoy Offerwall : onClick ");
			}
		});
		offerwallPlacement.requestContent();
	}

	private void setEarnedCurrencyListener()
	{
		Tapjoy.setEarnedCurrencyListener(new TJEarnedCurrencyListener()
		{
			@Override
			public void onEarnedCurrency(String currencyName, int amount) {
				Log.i(TAG, "Tapjoy Offerwall : onEarnedCurrency ");
				Log.d("Tapjoy", "User earned " + amount + " " + currencyName);
				// Grants are banked rather than sent on directly; the game receives them only when
				// it calls requestOfferWallReward.
				storeOfferwallReward(amount);
			}
		});
	}

	private void getTJCurrencyBalance()
	{
		// Only logs the balance or the error; rewards are not computed from this result.
		Tapjoy.getCurrencyBalance(new TJGetCurrencyBalanceListener()
		{
			@Override
			public void onGetCurrencyBalanceResponse(String currencyName, int balance) {
				Log.i("Tapjoy", "getCurrencyBalance returned " + currencyName + ":" + balance);
			}

			@Override
			public void onGetCurrencyBalanceResponseFailure(String error) {
				Log.i("Tapjoy", "getCurrencyBalance error: " + error);
			}
		});
	}

	private void setupInterstitialAd(){
	}
	
	@Override
	public boolean isInterstitialReady(){
        return false;
	}

	@Override
	public boolean isRewardedSurveyReady(){
		return false;
	}

	@Override
	public void requestInterstitial(){
	}

	public void showInterstitial(){
	}

    public void setTargetedAdsEnabled(boolean bEnabled)
    {
		// Both branches send the same US privacy string; only the GDPR subject and consent flags
		// follow bEnabled, TRUE when enabled and FALSE otherwise.
		Log.d(TAG, "setTargetedAdsEnabled - "+bEnabled);
		TJPrivacyPolicy pp = Tapjoy.getPrivacyPolicy();
		if (bEnabled)
		{
			pp.setSubjectToGDPR(TJStatus.TRUE);
			pp.setUserConsent(TJStatus.TRUE);
			pp.setUSPrivacy("1YYY");
		}
		else
		{
			pp.setSubjectToGDPR(TJStatus.FALSE);
			pp.setUserConsent(TJStatus.FALSE);
			pp.setUSPrivacy("1YYY");
		}
	}

	@Override
	public void resetOfferWallState()
	{
		Log.d(TAG, "resetOfferWallState");
		mOfferWallState = IronsourceMediation.OFFERWALLSTATE_IDLE;	
	}

	@Override
	public void requestOfferWallReward() {

		// The balance query only logs, and asynchronously; the reported reward comes from the
		// stored total. For example, grants of 20 and 30 since the last call report 50 and leave 0
		// stored.
		mOfferWallState=IronsourceMediation.OFFERWALLSTATE_REWARDREQUESTED;

		getTJCurrencyBalance();
		int iReward=getAndResetOfferwallReward();
		mEventListener.onVirtualCurrencyResponseOfferWall("Smurfberry", "smurfberry", iReward);

		mOfferWallState = IronsourceMediation.OFFERWALLSTATE_IDLE;
	}

	@Override
	public void showOfferWall() {

		Log.d(TAG,"showOfferWall");		 
		// ignore the request while the offerwall is already requested, open or a reward is being requested
		if (mOfferWallState==IronsourceMediation.OFFERWALLSTATE_SHOWREQUESTED || mOfferWallState==IronsourceMediation.OFFERWALLSTATE_OPEN || mOfferWallState==IronsourceMediation.OFFERWALLSTATE_REWARDREQUESTED)
			return;

		// Only loaded content is shown; otherwise the game is told at once with status 1, and no
		// wall appears.
		if (offerwallPlacement.isContentReady())
		{
			Log.i("AdNetworkMediation","showOfferWall: special Offer is ready");
			Log.d(TAG,"showOfferWall: special Offer is ready");

			// showContent does not wait for the user to close the wall. State stays OPEN until
			// onContentDismiss reports the dismissal.
			mOfferWallState = IronsourceMediation.OFFERWALLSTATE_OPEN;
			// The game learns the wall is opening before the SDK displays it.
			mEventListener.onOfferWallStarted();                        
			offerwallPlacement.showContent();
		}
		else
		{
			Log.i("AdNetworkMediation","showOfferWall: no special Offer available");
			Log.d(TAG,"showOfferWall: no special Offer available");
			// DISMISSED rather than IDLE, and a later showOfferWall call may still try again from
			// this state.
			mOfferWallState = IronsourceMediation.OFFERWALLSTATE_DISMISSED;		
			mEventListener.onOfferWallDismissed(1);
		}
	}

	public void requestRewardedVideo(boolean userInitiated, String contentID)
	{
	}

	@Override
	public void onResume(){
		super.onResume();
		Log.d(TAG, "onResume");
		// The base onResume sends onInitialized before the balance query starts.
		getTJCurrencyBalance();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}

	/**
	 * Use this Function to store the Reward that has been received by the SDK until it is requested by the game
	 * @param amount - the amount of currency that is added to the current reward that has already been received by the game
	 */
	private synchronized void storeOfferwallReward(int amount) {
		Log.d(TAG, "storeOfferwallReward - "+amount);
		// Synchronized with getAndResetOfferwallReward on this instance, so this read-add-write
		// and the drain cannot interleave.
		int iCurOfferwallReward = CC_Android.fromNative_CCOptionsGetInt(IronsourceMediation.ON_CURRENCY_GRANTED, 0);
		int iNewOfferwallReward = iCurOfferwallReward + amount;		
				
		CC_Android.fromNative_CCOptionsSetInt(IronsourceMediation.ON_CURRENCY_GRANTED, iNewOfferwallReward);
		Log.i("AdNetworkMediation", "addCurrency "+iCurOfferwallReward+" -> "+iNewOfferwallReward+")");
	}

	/**
	 * This Function resets the current reward that has been granted to the Game by the SDK and returns the amount of reward the Game has not received
	 * @return - the amount of reward that has not been sent
	 */
	private synchronized int getAndResetOfferwallReward() {
		Log.d(TAG, "getAndResetOfferwallReward");
		int iCurOfferwallReward = CC_Android.fromNative_CCOptionsGetInt(IronsourceMediation.ON_CURRENCY_GRANTED, 0);
		// A zero total is returned without touching the stored option.
		if (iCurOfferwallReward != 0)
		{
			CC_Android.fromNative_CCOptionsSetInt(IronsourceMediation.ON_CURRENCY_GRANTED, 0);
		}
		return iCurOfferwallReward;
	}
}
