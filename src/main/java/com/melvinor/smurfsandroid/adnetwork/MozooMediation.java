package com.melvinor.smurfsandroid.adnetwork;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.adincube.sdk.AdinCube;
import com.adincube.sdk.AdinCubeRewardedEventListener;
import com.cyreria.Log;

/**
 * Serves rewarded video through AdinCube and delegates every offer wall call to FyberOfferwall.
 */
public class MozooMediation extends AdNetworkBase {

    /*
     * Constants
     */

    // AdinCube app key
    private static final String MOZOO_APP_KEY = "YOUR_ADINCUBE_APP_KEY";

    private static final int REQUEST_TIMEOUT = 60000;                   // timeout for video requests
    private static final int REQUEST_PENALTY = REQUEST_TIMEOUT;         // minimum time between two requests
    /**
     * 60000 / 6 = 10000 ms.
     */
    private static final int STARTUP_PENALTY = REQUEST_TIMEOUT / 6;     // no requests during the first 10 seconds

    /*
     * Instance vars
     */

    // Mediation objects
    private FyberOfferwall mFyberOfferWall = new FyberOfferwall();

    // the state of the overall Mediation object
    private boolean mIsPlayingRewardedVideo = false;
    /**
     * Refreshed from AdinCube.Rewarded.isReady on each resume, and cleared when an ad is hidden or
     * fails to show.
     */
    private boolean mVideoHasBeenFetched = false;
    private boolean mPlayImmediately = false;

    private boolean mIsRequestRunning = false;
    private long mLastRequestTimestamp = 0;
    private long mStartTimestamp = 0;

    private Activity mActivity = null;		// keep activity for later

    /*
     * Events for player
     */

    private AdinCubeRewardedEventListener mAdinCubeRewardedEventListener = new AdinCubeRewardedEventListener() {

        /**
         * Invoked when the previous fetch operation has succeeded and the Rewarded video ad is now ready to be viewed using {@link AdinCube.Rewarded#show(Activity)}.
         *
         * @see AdinCube.Rewarded#isReady(Activity)
         */
        @Override
        public void onAdFetched() {
            Log.d(TAG, "onAdFetched");

            mVideoHasBeenFetched = true;
            mIsRequestRunning = false;
            // A zero timestamp disables the request penalty, so a successful fetch never blocks
            // the next request. onFetchError leaves the timestamp set, so after a real failure new
            // requests wait REQUEST_PENALTY ms.
            mLastRequestTimestamp = 0;

            Log.d(TAG, "Rewarded Video is available");

            // inform Smurfs
            mEventListener.onAdAvailable(AD_FORMAT_REWARDED_VIDEO);

            // The pending play request is honoured both when the SDK reports a fetch and when
            // doRequestVideoOffers replays this callback.
            if (mPlayImmediately) {
                playRewardedVideo();
            }
        }

        /**
         * Invoked when the previous fetch operation has failed.
         *
         * @param error The detailed error message.
         */
        @Override
        public void onFetchError(String error) {
            Log.d(TAG, "onFetchError - " + error);
            mVideoHasBeenFetched = false;
            mIsRequestRunning = false;

            // inform Smurfs
            mEventListener.onAdNotAvailable(AD_FORMAT_REWARDED_VIDEO);
        }

        /**
         * Invoked when an ad has been shown by the SDK and visually presented to the user.
         */
        @Override
        public void onAdShown() {
            Log.d(TAG, "onAdShown");
        }

        /**
         * Invoked when an ad could not be shown, e.g. due to connectivity issue or lack of assets.
         *
         * @param error The detailed error message.
         */
        @Override
        public void onError(String error) {
            Log.d(TAG, "onError - " + error);

            mVideoHasBeenFetched = false;
            // Dropping the fetched flag makes the next request fetch again instead of reusing the
            // ad that failed.
            mIsPlayingRewardedVideo = false;

            mEventListener.onRewardedVideoPlaybackError();
        }

        /**
         * Invoked when an ad has been clicked by the user.
         */
        @Override
        public void onAdClicked() {
            Log.d(TAG, "onAdClicked");
        }

        /**
         * Invoked when an ad has been dismissed by the SDK i.e. the ad is now hidden and is no longer visible to the user.
         */
        @Override
        public void onAdHidden() {
            Log.d(TAG, "onAdHidden");

            mVideoHasBeenFetched = false;
            mIsPlayingRewardedVideo = false;

            // inform player
            mEventListener.onRewardedVideoPlaybackFinished();
        }

        /**
         * Invoked when a rewarded video ad has been displayed to the user end to end,
         * which should grant the user the reward set by you in AdinCube's portal.
         */
        @Override
        public void onAdCompleted() {
            Log.d(TAG, "onAdCompleted");
            // Grants a fixed 3 units per completed video. The end of playback is reported
            // separately in onAdHidden.
            mEventListener.onVirtualCurrencySuccessEvent("Smurfberry Bit", "smurfberry_bit", 3);
        }
    };

    /*
     * Public methods
     */

	/*
	 * Methods to hook into Activity lifecycle
	 */

    @Override
    public void onCreate(Activity activity, AdNetworkEventListener listener) {
        super.onCreate(activity, listener);
        mActivity = activity;

        AdinCube.setAppKey(MOZOO_APP_KEY);
        AdinCube.Rewarded.setEventListener(mAdinCubeRewardedEventListener);

        // let fyber initialize on first resume
        mFyberOfferWall.onCreate(activity, listener, true);

        // set "start" timestamp
        mStartTimestamp = System.currentTimeMillis();
    }

    @Override
    public void onResume() {
        // Re-registering the listener and re-reading readiness on each resume picks up an ad
        // fetched or consumed while paused.
        AdinCube.Rewarded.setEventListener(mAdinCubeRewardedEventListener);
        mVideoHasBeenFetched = AdinCube.Rewarded.isReady(mActivity);

        // let the Offerwall Resume
        mFyberOfferWall.onResume();

        // tell connection exists
        mEventListener.onInitialized();
    }

    @Override
    public void onPause() {
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        return mFyberOfferWall.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void setTargetedAdsEnabled(boolean enabled) {
        if (enabled) {
            AdinCube.UserConsent.setAccepted(mActivity);
        }
        else {
            AdinCube.UserConsent.setDeclined(mActivity);
        }

        mFyberOfferWall.setTargetedAdsEnabled(enabled);
    }

    @Override
    public boolean isShowingAd() {
        return mIsPlayingRewardedVideo;
    }

    @Override
    public void requestRewardedVideo(boolean playImmediately, String contentID) {
        mPlayImmediately = playImmediately;
        // All fetch bookkeeping and SDK calls run on the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // current thread is the UI Thread
            doRequestVideoOffers();
        } else {
            // current thread is not the UI Thread
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    doRequestVideoOffers();
                }
            });
        }
    }

    private void doRequestVideoOffers() {
        // When an ad is already loaded, no new fetch is made; replaying onAdFetched reports
        // availability and plays if requested.
        if (mVideoHasBeenFetched) {
            // we already have an Ad-Unit to play
            mAdinCubeRewardedEventListener.onAdFetched();
        } else {
            // A request still running within REQUEST_PENALTY is silently dropped, while one
            // running longer is treated as lost and reissued. For example, with a fetch started at
            // t=0 and still running, a call at t=30000 returns and a call at t=61000 fetches
            // again.
            long now = System.currentTimeMillis();

            // if there is a pending request, do not issue a new one
            // ANR Errors may occur otherwise
            if (mIsRequestRunning && now - mLastRequestTimestamp < REQUEST_PENALTY) {
                return;
            }

            // make sure we don't make new requests too often
            if (now - mLastRequestTimestamp < REQUEST_PENALTY) {
                // simulate an fetch error directly without actually issuing a request
                mAdinCubeRewardedEventListener.onFetchError("One minute wait penalty");
                return;
            }

            // make sure we don't issue requests at startup
            if (now - mStartTimestamp < STARTUP_PENALTY) {
                // simulate an fetch error directly without actually issuing a request
                mAdinCubeRewardedEventListener.onFetchError("10 sec startup penalty");
                return;
            }

            // send actual request
            mIsRequestRunning = true;
            mLastRequestTimestamp = now;
            Log.d(TAG, "SV1 Fyber" + " Requesting new RewardedVideo ...");
            AdinCube.Rewarded.fetch(mActivity);
        }
    }

    private void playRewardedVideo() {
        if (!mVideoHasBeenFetched) {
            return;
        }

        Log.d(TAG, "SV1 Fyber" + " Playing RewardedVideo ...");

        // Cleared before showing, so a later onAdFetched does not start the video a second time.
        mPlayImmediately = false;
        // Set before showing, so isShowingAd is true at once. Only onAdHidden or onError clear it.
        mIsPlayingRewardedVideo = true;
        mEventListener.onRewardedVideoPlaybackRequested();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // current thread is the UI Thread
            doPlayRewardedVideo();
        } else {
            // current thread is not the UI Thread
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    doPlayRewardedVideo();
                }
            });
        }
    }

    private void doPlayRewardedVideo() {
        AdinCube.Rewarded.show(mActivity);
    }

    @Override
    public void showOfferWall() {
        mFyberOfferWall.showOfferWall();
    }

    @Override
    public void resetOfferWallState() {
        mFyberOfferWall.resetOfferWallState();
    }

    @Override
    public void requestOfferWallReward() {
        mFyberOfferWall.requestOfferWallReward();
    }
}
