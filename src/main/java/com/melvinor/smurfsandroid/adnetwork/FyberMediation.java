package com.melvinor.smurfsandroid.adnetwork;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.melvinor.smurfsandroid.SmurfsAndroid;
import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;
import com.fyber.requesters.OfferWallRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.RewardedVideoRequester;
import com.fyber.requesters.VirtualCurrencyCallback;
import com.fyber.requesters.VirtualCurrencyRequester;
import com.fyber.utils.FyberLogger;
import com.fyber.utils.LoggerListener;
import com.cyreria.Log;

public class FyberMediation extends AdNetworkBase {

	// Support the test app id as well as the real fyber app id
	private static final String FYBER_TEST_APP_ID = "YOUR_FYBER_TEST_APP_ID";
	private static final String FYBER_TEST_APP_SECURITY_TOKEN = "YOUR_FYBER_TEST_SECURITY_TOKEN";
	
	private static final String FYBER_AMAZON_APP_ID = "YOUR_FYBER_APP_ID";
	private static final String FYBER_AMAZON_SECURITY_TOKEN = "YOUR_FYBER_SECURITY_TOKEN";

	private static final String FYBER_GOOGLE_APP_ID = "YOUR_FYBER_APP_ID";
	private static final String FYBER_GOOGLE_SECURITY_TOKEN = "YOUR_FYBER_SECURITY_TOKEN";

	private static final boolean ENABLE_FYBER_LOGGING = false;

	// The log handler currently registered with the static FyberLogger, null if none
	private static LoggerListener sRegisteredLoggerListener = null;
	
	// Maximum number of coins delivered per currency response
	private static final int MAXIMUM_FYBER_DELTA_OF_COINS = 2000;

    // Wait 10 seconds after the application resumed before requesting videos
    private static final int STARTUP_PENALTY = 10000;
    
    // Minimum time between two rewarded video requests
    private static final int REQUEST_PENALTY = 60000;

    // If a request is still running after this amount of time - go ahead and request another
    private static final int REQUEST_TIMEOUT = 60000;
    
	private String APP_ID;
	private String SECURITY_TOKEN;
	
	// Enable for QA testing
	private static final boolean USE_FYBER_TEST_APP = false;

    // Activity data and flags
    private Activity mActivity = null;
    private boolean mIsPlayingRewardedVideo = false;
    
    // Video data
    // - Stores the prefetched rewarded video, null if none
    private Intent mVideoIntent = null;
    // - Play the rewarded video as soon as it is available
    private boolean mPlayImmediately = false;
    // - Prevents us from requesting multiple videos at once
    private boolean mIsRequestRunning = false;
    // - The last time we requested a video (for timeouts and to prevent spamming)
    private long mLastRequestTimestamp = 0;
    
    // So we can measure how long it has been since the application resumed
    private long mResumeTimestamp = 0L;
    
	// Offer Wall
	private static final int OFFERWALLSTATE_IDLE = 0;
	private static final int OFFERWALLSTATE_SHOWREQUESTED = 1;
	private static final int OFFERWALLSTATE_OPEN = 2;
	private static final int OFFERWALLSTATE_DISMISSED = 3;
	private static final int OFFERWALLSTATE_REWARDREQUESTED = 4;
	private int mOfferWallState = OFFERWALLSTATE_IDLE;

	// Rewarded Video
    private static final int REWARDED_VIDEO_REQUEST_CODE = 5001;
    
    // Offer Wall
	private static final int OFFER_WALL_REQUEST_CODE = 5002;

    // -----------------------------------------------------------------
    // REWARDED VIDEO CALLBACKS
    private RequestCallback mRewardedVideoRequestCallback = new RequestCallback() {

        @Override
        public void onAdAvailable(Intent intent) {
            mVideoIntent = intent;
            mIsRequestRunning = false;
            // Zeroing the timestamp lets the next request skip REQUEST_PENALTY, since time minus 0
            // is far above 60000. Failures below keep the timestamp, so retries within 60 seconds
            // are answered with onAdNotAvailable.
            mLastRequestTimestamp = 0;
            
            // Let the listener know an ad was downloaded and is available
            AdFormat format = AdFormat.fromIntent(intent);
            Log.d("AdNetworkMediation", "Ad with format: " + format.name() + " is available");
            mEventListener.onAdAvailable(convertAdFormat(format));

            // Play the video immediately
            if (mPlayImmediately) {
            	// playRewardedVideo clears mPlayImmediately, so one request leads to at most one
            	// automatic playback.
            	playRewardedVideo();
            }
        }

        @Override
        public void onAdNotAvailable(AdFormat format) {
            mVideoIntent = null;
            mIsRequestRunning = false;
            // Let the listener know an ad was not downloaded
            Log.d("AdNetworkMediation", "Ad with format: " + format.toString() + " is not available");
            mEventListener.onAdNotAvailable(convertAdFormat(format));
        }

        @Override
        public void onRequestError(RequestError requestError) {
            // The timestamp is left as is, so the request penalty still applies after an error.
            mVideoIntent = null;
            mIsRequestRunning = false;
            // Let the listener know an error has occurred
            Log.e("AdNetworkMediation", "Something went wrong with the request: " + requestError.getDescription());
            mEventListener.onRewardedVideoRequestError();
        }
    };
    
    VirtualCurrencyCallback mRewardedVideoVirtualCurrencyCallback = new VirtualCurrencyCallback() {

        @Override
        public void onError(VirtualCurrencyErrorResponse virtualCurrencyErrorResponse) {
            // Some error occurred
            Log.d("AdNetworkMediation", "Virtual Currency Response error");
            mEventListener.onVirtualCurrencyErrorEvent(virtualCurrencyErrorResponse.getErrorMessage(),virtualCurrencyErrorResponse.getErrorCode());
        }

        @Override
        public void onRequestError(RequestError requestError) {
            // An error occurred while making the request
            Log.d("AdNetworkMediation", "Virtual Currency onRequestError: " + requestError.getDescription());
            mEventListener.onRequestError(requestError.getDescription());
        }

        @Override
        public void onSuccess(VirtualCurrencyResponse virtualCurrencyResponse) {
            // Virtual currency reply

            double deltaOfCoins = virtualCurrencyResponse.getDeltaOfCoins();
            String currencyName = virtualCurrencyResponse.getCurrencyName();
            String latestTransactionId = virtualCurrencyResponse.getLatestTransactionId();
            String currencyId = virtualCurrencyResponse.getCurrencyId();

            Log.d("AdNetworkMediation", "SV1 Fyber Virtual Currency Response success with currency: " + currencyName + ", lastTransactionId: "
                    + latestTransactionId + ", currencyId: " + currencyId + " and delta of: " + deltaOfCoins);
            
            // The cast truncates toward zero before the cap. For example, 2500.7 becomes 2000 and
            // 12.9 becomes 12. Only the upper end is capped, so zero and negative deltas pass
            // through unchanged.
            int coinsToDeliver = Math.min( (int)virtualCurrencyResponse.getDeltaOfCoins(), MAXIMUM_FYBER_DELTA_OF_COINS);
            
            // Set that we have a completed transaction
            mEventListener.onVirtualCurrencySuccessEvent(currencyName, currencyId, coinsToDeliver);
        }
    };
    
    // -----------------------------------------------------------------
    // GENERIC ERROR LOGGER
    LoggerListener mLoggerListener = new LoggerListener() {
        @Override
        public void log(FyberLogger.Level level, String tag, String message, Exception exception) {
            // Falls back to the exception's message. When neither gives text, nothing is logged.
            String messageToPrint = message != null ? message : exception.getMessage();
            if (messageToPrint != null) {
                switch (level) {
                case DEBUG:
                    Log.d(tag, messageToPrint);	
                    break;	
                case ERROR:
                    Log.e(tag, messageToPrint);	
                    break;
                case INFO:
                    Log.i(tag, messageToPrint);
                    break;
                case VERBOSE:
                    Log.v(tag, messageToPrint);
                    break;
                case WARNING:
                    Log.w(tag, messageToPrint);
                    break;
                }
            }
        }
    };
    
    // -----------------------------------------------------------------
    // OFFER WALL CALLBACKS
    private RequestCallback mOfferWallRequestCallback = new RequestCallback() {

        @Override
        public void onAdAvailable(Intent intent) {
            Log.d("AdNetworkMediation", "Offer Wall - ads are available");
            
            // A null intent is treated the same as no ad available, with dismiss reason 1.
            if (intent != null) {
            	doShowOfferWall( intent );
            } else {
            	// No offer wall to show
            	doDismissOfferWall( 1 );
            }
        }

        @Override
        public void onAdNotAvailable(AdFormat format) {
            Log.d("AdNetworkMediation", "Offer Wall - No ad available");
            // No offer wall to show
            doDismissOfferWall( 1 );
        }

        @Override
        public void onRequestError(RequestError requestError) {
            Log.d("AdNetworkMediation", "Something went wrong with the request: " + requestError.getDescription());
            // Request errors are reported from 2 upwards, in the order of RequestError
            int reason = requestError.ordinal()+2;

            doDismissOfferWall( reason );
        }
    };
    
    private VirtualCurrencyCallback mOfferWallVirtualCurrencyCallback = new VirtualCurrencyCallback() {
        @Override
        public void onError(VirtualCurrencyErrorResponse virtualCurrencyErrorResponse) {
            Log.d("AdNetworkMediation", "Offer Wall VCS Response error " + virtualCurrencyErrorResponse.getErrorCode() + " " + virtualCurrencyErrorResponse.getErrorMessage());
            // Every VCS outcome returns the offer wall to IDLE, which allows the next reward
            // request.
            mOfferWallState = OFFERWALLSTATE_IDLE;
            // Some error occurred
            mEventListener.onVirtualCurrencyFailWithErrorOfferWall(virtualCurrencyErrorResponse.getErrorMessage(),virtualCurrencyErrorResponse.getErrorCode());
        }

        @Override
        public void onRequestError(RequestError requestError) {
            Log.d("AdNetworkMediation", "Offer Wall VCS onRequestError " + requestError.name() + " " + requestError.getDescription());
            mOfferWallState = OFFERWALLSTATE_IDLE;
            // An error occurred while making the request
            mEventListener.onVirtualCurrencyFailWithErrorOfferWall(requestError.getDescription(),requestError.name());
        }

        @Override
        public void onSuccess(VirtualCurrencyResponse virtualCurrencyResponse) {
            // Virtual currency reply
            double deltaOfCoins = virtualCurrencyResponse.getDeltaOfCoins();
            String currencyName = virtualCurrencyResponse.getCurrencyName();
            String latestTransactionId = virtualCurrencyResponse.getLatestTransactionId();
            String currencyId = virtualCurrencyResponse.getCurrencyId();

            Log.d("AdNetworkMediation", "Offer Wall VCS Response currency: " + currencyName + ", lastTransactionId: "
                    + latestTransactionId + ", currencyId: " + currencyId + " and delta of: " + deltaOfCoins);
            mOfferWallState = OFFERWALLSTATE_IDLE;
            
            // Set that we have a completed transaction
            int coinsToDeliver = Math.min( (int)deltaOfCoins, MAXIMUM_FYBER_DELTA_OF_COINS);
            mEventListener.onVirtualCurrencyResponseOfferWall(currencyName, currencyId, coinsToDeliver);
        }
    };
    
    
    // -----------------------------------------------------------------
    // UTILITY
    // Maps the Fyber ad format to the game's ad format code
    private int convertAdFormat( AdFormat format ) {
    	int retVal;
    	
    	// The listener receives these codes: offer wall 0, rewarded video 1, interstitial 2,
    	// banner 3, anything else 4.
    	switch (format) {
		case BANNER:
			retVal = AD_FORMAT_BANNER;
			break;

		case INTERSTITIAL:
			retVal = AD_FORMAT_INTERSTITIAL;
			break;
			
		case OFFER_WALL:
			retVal = AD_FORMAT_OFFER_WALL;
			break;
			
		case REWARDED_VIDEO:
			retVal = AD_FORMAT_REWARDED_VIDEO;
			break;
			
		default:
			retVal = AD_FORMAT_UNKNOWN;
			break;
    	}
    	
    	return retVal;
    }

    // -----------------------------------------------------------------
    // INTERNAL
	private void doDismissOfferWall( int reason ) {
		// DISMISSED is accepted by showOfferWall and requestOfferWallReward just like IDLE.
		mOfferWallState = OFFERWALLSTATE_DISMISSED;
		mEventListener.onOfferWallDismissed(reason);
	}
	
    private void doPlayRewardedVideo() {
        mActivity.startActivityForResult(mVideoIntent, REWARDED_VIDEO_REQUEST_CODE);
    }

    private void doRequestVideoOffers(String currencyId) {
        // Check for prefetched video and immediately fire the ad available callback
    	if (mVideoIntent != null) {
    		// Calling the callback directly also clears mIsRequestRunning and the timestamp and
    		// tells the listener again. If mPlayImmediately is set, the prefetched video plays at
    		// once.
    		mRewardedVideoRequestCallback.onAdAvailable(mVideoIntent);
    	} else {
    		// A new request goes out only when none is running or the running one is at least
    		// REQUEST_TIMEOUT old. It must also be past both penalties. Because REQUEST_PENALTY
    		// equals REQUEST_TIMEOUT, a timed-out request also clears the spacing check. Example:
    		// last request at t, retry at t+30000 gives onAdNotAvailable, retry at t+60000
    		// requests again.
    		long time = System.currentTimeMillis();
    		
    		// If a request is already running and it has not timed out, do nothing
    		if (!mIsRequestRunning || time - mLastRequestTimestamp >= REQUEST_TIMEOUT) {

        		// If the last request was made too recently - fire a failed to load error
        		if (time - mLastRequestTimestamp < REQUEST_PENALTY) {
        			mRewardedVideoRequestCallback.onAdNotAvailable(AdFormat.REWARDED_VIDEO);
        		} else if (time - mResumeTimestamp < STARTUP_PENALTY) {
        			// Provide a 10 second delay after the game is resumed before making a request
        			mRewardedVideoRequestCallback.onAdNotAvailable(AdFormat.REWARDED_VIDEO);        			
        		} else {
            		// We are now making a request
            		mIsRequestRunning = true;
            		mLastRequestTimestamp = time;
            		
            		Log.d("AdNetworkMediation", "SV1 Fyber Requesting new RewardedVideo ...");
            		
                    // Configure the VirtualCurrencyRequester
            		VirtualCurrencyRequester vcsRequester = VirtualCurrencyRequester.create(mRewardedVideoVirtualCurrencyCallback);
                    
                    // Restrict the currency update to the given currency id
                    if(currencyId != null) {
                    	vcsRequester.forCurrencyId(currencyId);
                    }
                    
                    // Configure the RewardedVideoRequester
                    RewardedVideoRequester rewardedVideoRequester = RewardedVideoRequester
                            .create(mRewardedVideoRequestCallback);
                    rewardedVideoRequester.withVirtualCurrencyRequester(vcsRequester);
                    
                    // Request ads
                    rewardedVideoRequester.request(mActivity);
        		}
    		}
    	}
    }
    
    /**
     * The listener hears onOfferWallStarted before the activity is launched.
     */
    private void doShowOfferWall( Intent intent ) {
        mOfferWallState = OFFERWALLSTATE_OPEN;
        mEventListener.onOfferWallStarted();

        mActivity.startActivityForResult(intent, OFFER_WALL_REQUEST_CODE);
    }

    private void onActivityResultOfferWall(int resultCode, Intent data) {
    	// Every offer wall result, whatever its result code, is reported as reason 0.
    	doDismissOfferWall( 0 );
    }

    private boolean onActivityResultRewardedVideoResult( final int resultCode, final Intent data) {
    	boolean videoCompleted = false;
    	
        // The intent is consumed by playing it, so the next request must fetch a new video.
        mVideoIntent = null;
        mIsPlayingRewardedVideo = false;
        
        // Only RESULT_OK reads the engagement extra and fires a listener event. Other result codes
        // just clear the playback state.
        if (resultCode == android.app.Activity.RESULT_OK) {
            String engagement = data.getStringExtra("ENGAGEMENT_STATUS");
            Log.d("AdNetworkMediation", "SV1 Fyber Rewarded Video engagement status was: " + engagement);
            if ("CLOSE_FINISHED".equals(engagement)) {
                // Here the user finished the rewarded video by reaching the end so the reward should be given
                Log.d("AdNetworkMediation", "SV1 Fyber User finished the ad completed.  Request currency update.");
                videoCompleted = true;
                mEventListener.onRewardedVideoPlaybackFinished();
            } else if ("CLOSE_ABORTED".equals(engagement)) {
                // In this case the user finished the rewarded video by clicking the close button in the the middle of the video
                Log.w("AdNetworkMediation", "SV1 Fyber User aborted the ad during playback.");
                mEventListener.onRewardedVideoPlaybackAborted();
            } else if ("ERROR".equals( engagement)) {
                // In this case something went wrong with the ad
                Log.w("AdNetworkMediation", "SV1 Fyber Ad encountered an error.");
                mEventListener.onRewardedVideoPlaybackError();
            } else {
                Log.e("AdNetworkMediation", "SV1 Fyber Ad unknown engagement state.");
            }
        }
        
        return videoCompleted;
    }

    /**
     * Returns false, with no listener event, when no video is prefetched. Otherwise it returns
     * true as soon as playback is scheduled, which may be before the activity starts.
     */
    private boolean playRewardedVideo() {
        boolean retValue = false;
        if (null != mVideoIntent) {
            Log.d("AdNetworkMediation", "SV1 Fyber Playing RewardedVideo ...");
            mPlayImmediately = false;
            mIsPlayingRewardedVideo = true;
            // Let the listener know playback was requested
            mEventListener.onRewardedVideoPlaybackRequested();
            
            // Play the intent in the UI thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
            	doPlayRewardedVideo();
            } else {
            	    mActivity.runOnUiThread(new Runnable() {
            	        @Override
            	        public void run() {
            	            doPlayRewardedVideo();
            	        }
            	});
            }

            retValue = true;   
        }
        
        return retValue;
    }

	@Override
	public boolean isShowingAd() {
		// Only rewarded video playback counts here. An open offer wall does not.
		return mIsPlayingRewardedVideo;
	}

	@Override
	public boolean onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Returns false for request codes this class did not issue, and true once a result is
		// handled.
		switch (requestCode) {
			case REWARDED_VIDEO_REQUEST_CODE:
				onActivityResultRewardedVideoResult(resultCode, data);
				break;
				
			case OFFER_WALL_REQUEST_CODE:
				onActivityResultOfferWall(resultCode, data);
				break;
				
			default:
				return false;
		}
		
		return true;
	}

	@Override
	public void onCreate(Activity act, AdNetworkEventListener event_listener) {
        super.onCreate(act, event_listener);
        // onCreate must run before onResume and the request methods, because they use mActivity,
        // APP_ID and SECURITY_TOKEN.
        mActivity = act;

        if (USE_FYBER_TEST_APP) {
            // This version is for testing. The real game should not include this condition
            APP_ID = FYBER_TEST_APP_ID;
            SECURITY_TOKEN = FYBER_TEST_APP_SECURITY_TOKEN;
        } else {
        	// When the test app is off, the Kindle flag selects between the two id and token
        	// pairs.
        	if (SmurfsAndroid.amazonKindle) {
        		APP_ID = FYBER_AMAZON_APP_ID;
        		SECURITY_TOKEN = FYBER_AMAZON_SECURITY_TOKEN;
        	} else {
	            // The real game uses this for Google Play
	            APP_ID = FYBER_GOOGLE_APP_ID;
	            SECURITY_TOKEN = FYBER_GOOGLE_SECURITY_TOKEN;
        	}
        }
        
        // Register our general log handler
        if (sRegisteredLoggerListener != null) {
            FyberLogger.removeLoggerListener(sRegisteredLoggerListener);
        }
        FyberLogger.addLoggerListener(mLoggerListener);
        sRegisteredLoggerListener = mLoggerListener;
        
        FyberLogger.enableLogging(ENABLE_FYBER_LOGGING);
        
        // Force a video to be able to be requested immediately
        mLastRequestTimestamp = 0;
        mIsRequestRunning = false;
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
		// Every time the game is paused and resumed, the mOfferWallState should be reset
		this.resetOfferWallState();
		
        // Record the time of the resume
        mResumeTimestamp = System.currentTimeMillis();

        // Load Fyber
        Log.d("AdNetworkMediation", "Initializing Fyber Mediation " + Fyber.RELEASE_VERSION_STRING +" with app id "+ APP_ID);
        try {
            // The SDK is started again on every resume. A rejected id or token is only logged, and
            // onInitialized still fires.
            final Fyber.Settings settings = Fyber.with(APP_ID, mActivity)
                    .withSecurityToken(SECURITY_TOKEN).start();
            settings.notifyUserOnCompletion(false);
            settings.notifyUserOnReward(false);

        } catch (IllegalArgumentException e) {
            Log.e("AdNetworkMediation", "IllegalArgumentException: " + e.getLocalizedMessage());
        }
		
		// Let the listener know we've initialized
		mEventListener.onInitialized();
	}

	@Override
	public void requestOfferWallReward() {
		// Offer wall states run IDLE/DISMISSED to SHOWREQUESTED to OPEN to DISMISSED, and
		// IDLE/DISMISSED to REWARDREQUESTED to IDLE. Calls in any other state are dropped without
		// a callback.
		switch( mOfferWallState) {
			case OFFERWALLSTATE_IDLE:
			case OFFERWALLSTATE_DISMISSED:
				mOfferWallState = OFFERWALLSTATE_REWARDREQUESTED;
				// Todo - Dont hardcode the currency?
				VirtualCurrencyRequester.create(mOfferWallVirtualCurrencyCallback).forCurrencyId("smurfberry").request(mActivity);
				break;
			case OFFERWALLSTATE_OPEN:
			case OFFERWALLSTATE_REWARDREQUESTED:
			case OFFERWALLSTATE_SHOWREQUESTED:
				// Can't request rewards
				break;
		}
	}

	@Override
	public void requestRewardedVideo(final boolean playImmediately, final String currencyId) {
        // The flag is set before dispatch, so a later call with false cancels automatic playback
        // of a request still in flight.
        mPlayImmediately = playImmediately;
        
        // The request checks and flag updates in doRequestVideoOffers run on the UI thread. Calls
        // from other threads are posted there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
        	doRequestVideoOffers(currencyId);
        } else {
        	mActivity.runOnUiThread(new Runnable() {
	                public void run() {
	            	doRequestVideoOffers(currencyId);
	                }
        		});
        }
	}

	@Override
	public void resetOfferWallState() {
		// onResume calls this, so a state left at OPEN or SHOWREQUESTED does not block the offer
		// wall afterwards.
		mOfferWallState = OFFERWALLSTATE_IDLE;
	}

	@Override
	public void showOfferWall() {
		switch( mOfferWallState) {
		case OFFERWALLSTATE_IDLE:
		case OFFERWALLSTATE_DISMISSED:
			// The state is set before the request so a second call made while it is pending is
			// ignored.
			mOfferWallState = OFFERWALLSTATE_SHOWREQUESTED;

			final OfferWallRequester offerWallRequester = OfferWallRequester.create(mOfferWallRequestCallback);
			offerWallRequester.closeOnRedirect(true).request(mActivity);

			break;
		case OFFERWALLSTATE_OPEN:
		case OFFERWALLSTATE_REWARDREQUESTED:
		case OFFERWALLSTATE_SHOWREQUESTED:
			// Can't request offer wall
			break;
		}
	}

}
