/*
 * Default ad-network adapter for subclasses to override: every request method does nothing and
 * every readiness or handling query returns false, so a network implements only what it supports.
 * onCreate stores the listener, and onResume tells that listener the network is initialized.
 */
package com.melvinor.smurfsandroid.adnetwork;

import android.app.Activity;
import android.content.Intent;

import com.melvinor.smurfsandroid.SmurfsAndroid;

public class AdNetworkBase
{
	public static final String TAG = "AdNetworkMediation";
	
	public static final int AD_FORMAT_OFFER_WALL 		= 0;
	public static final int AD_FORMAT_REWARDED_VIDEO 	= 1;
	public static final int AD_FORMAT_INTERSTITIAL 		= 2;
	public static final int AD_FORMAT_BANNER 			= 3;
	public static final int AD_FORMAT_UNKNOWN 			= 4;

	// public interface
	public void onCreate(Activity activity, AdNetworkEventListener event_listener)
	{
		// The listener is cast to SmurfsAndroid, so any other AdNetworkEventListener
		// implementation throws ClassCastException here.
		mEventListener = (SmurfsAndroid)event_listener;
	}

	public boolean OnBackPressed() 
	{
		return false;
	}

	public void onResume()
	{
		// Requires onCreate to have stored the listener first; the field is null until then.
		mEventListener.onInitialized();
	}
	public void onPause() 		{}
	public void requestInterstitial() {}
	public boolean isInterstitialReady() 
	{
		return false;
	}

	public boolean isRewardedSurveyReady(){
		return false;
	}

	public boolean isShowingAd()
	{
		return false;
	}
	public void resetOfferWallState() {}
	public void requestOfferWallReward() {}
	public void requestRewardedVideo(boolean userInitiated, String contentID) {}
	/**
	 * The placement-aware overloads drop the placement and call the plain overload, so a subclass
	 * that overrides only the plain one still handles both.
	 */
	public void requestRewardedVideo(boolean userInitiated, String contentID, String strPlacement) {
		requestRewardedVideo(userInitiated,contentID);
	}
	public void showInterstitial() {}
	public void showInterstitial(String strPlacement) {
		showInterstitial();
	}
	public void showMediationDebugger() {}
	public void showOfferWall() {}
	public void setTargetedAdsEnabled(boolean enabled){}
	public void showRewardedSurvey(){}
	public boolean onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		return false;
	}
	
	// member variables
	protected SmurfsAndroid mEventListener = null;	
}
