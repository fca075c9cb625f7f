package com.melvinor.smurfsandroid.fyberinterface;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.ads.interstitials.InterstitialAdCloseReason;
import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;
import com.fyber.requesters.InterstitialRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.RewardedVideoRequester;
import com.fyber.requesters.VirtualCurrencyCallback;
import com.fyber.requesters.VirtualCurrencyRequester;
import com.fyber.utils.FyberLogger;
import com.fyber.utils.LoggerListener;
import com.jirbo.adcolony.AdColony;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the Fyber SDK for one parent activity. It covers initialization, interstitial and rewarded
 * video requests with one cached intent for each, retries, and virtual currency checks after
 * finished videos. Results come back through the activity's onActivityResult and are passed on to
 * every registered listener.
 */
public class FyberMediationInterface implements VirtualCurrencyCallback, LoggerListener
{
    
    private static final String TAG = "FyberMediation";
    
    //
    // Fyber Mediation Configuration
    //
    private static final boolean USE_ADCOLONY_MEDIATION = true;
    private static final boolean MANUALLY_PRECACHE_VIDEOS = false;
    private static final boolean ENABLE_FYBER_LOGGING = true; // Note: Build the final/published version with this set to "false" to disable logging
    
    //
    // Fyber SDK Configuration
    //
    private static final boolean NOTIFY_USER_ON_COMPLETION = false; // Deactivates Fyber handling of completion events for Rewarded Videos
    private static final boolean NOTIFY_USER_ON_REWARD = false;      // Deactivates Fyber handling of rewarding events for Rewarded Videos
    
    //
    // Application Configuration
    //
    private static final String DEFAULT_APP_ID = "YOUR_FYBER_APP_ID";
    private static final String DEFAULT_SECURITY_TOKEN = "YOUR_FYBER_SECURITY_TOKEN";
    private static final boolean INTERSTITIAL_SHOW_IMMEDIATELY_DEFAULT = true; // Whether newly available interstitials should show immediately or wait to be explicitly requested for showing/playback
    private static final boolean REWARDED_VIDEO_PLAY_IMMEDIATELY_DEFAULT = true; // Whether newly available rewarded videos should show immediately or wait to be explicitly requested for showing/playback
    private static final boolean REQUEST_FIRST_VIDEO_ON_INIT = true; // Whether the first rewarded video should be requested as soon as the SDK is initialized
    private static final boolean REQUEST_FIRST_INTERSTITIAL_ON_INIT = true; // Whether the first interstitial ad should be requested as soon as the SDK is initialized
    private static final boolean AUTOMATICALLY_REQUEST_NEW_VIDEO_AFTER_COMPLETION = true; // Whether to automatically begin requesting a new rewarded video after its completion/dismissal
    private static final boolean AUTOMATICALLY_REQUEST_NEW_INTERSTITIAL_AFTER_DISMISSAL = true; // Whether to automatically begin requesting a new interstitial ad after its completion/dismissal
    private static final long REQUEST_ADS_ON_INIT_DELAY = 10000; // Delay (in milliseconds) after SDK initialization to begin requesting initial ads
    private static final int MAX_NUMBER_OF_REPEATED_REWARDED_VIDEO_REQUEST_ATTEMPTS = 5; // How many times to attempt requesting a new rewarded video before giving up
    private static final int MAX_NUMBER_OF_REPEATED_INTERSTITIAL_REQUEST_ATTEMPTS = 5; // How many times to attempt requesting a new interstitial before giving up
    
    //
    // Private Members
    //
    private static final int INTERSTITIAL_REQUEST_CODE = 5000;
    private static final int REWARDED_VIDEO_REQUEST_CODE = 5001;
    private Activity mParentActivity;
    private List<FyberMediationEventListener> mEventListeners;
    private List<String> mSupportedCurrencies;
    private boolean mInitialized;
    private Intent mLastInterstitialAvailableIntent;
    private boolean mLastInterstitialRequestShowImmediately;
    private boolean mShowingInterstitial;
    private RequestCallback mLastInterstitialRequestCallback;
    private RequestError mLastInterstitialRequestError;
    private int mLastInterstitialRequestAttemptCount;
    private Intent mLastRewardedVideoAvailableIntent;
    private boolean mLastRewardedVideoRequestPlayImmediately;
    private boolean mPlayingRewardedVideo;
    private RequestCallback mLastRewardedVideoRequestCallback;
    private RequestError mLastRewardedVideoRequestError;
    private int mLastRewardedVideoRequestAttemptCount;
    private boolean mWaitingForVirtualCurrencyResponse;
    private int mVirtualCurrencyResponsesReceived;
    private boolean mHandleCurrencyClientside;
    private String mClientsideCurrencyId;
    private int mClientsideCurrencyDelta;
    
    //==============================================================================================
    // Initialization
    //==============================================================================================
    
    
    /**
     * Initializes the Mediation Interface Manager and marks not-initialized the interstitial ad and
     * rewarded video ad requests and results.
     *
     * @param activity The parent activity to use as context in interacting with the Fyber SDK methods.
     */
    public FyberMediationInterface(Activity activity)
    {
        mParentActivity = activity;
        mEventListeners = new ArrayList<FyberMediationEventListener>();
        mSupportedCurrencies = new ArrayList<String>();
        
        mLastInterstitialRequestShowImmediately = false;
        mShowingInterstitial = false;
        mLastInterstitialRequestCallback = null;
        mLastInterstitialRequestError = null;
        mLastInterstitialRequestAttemptCount = 0;
        
        mLastRewardedVideoRequestPlayImmediately = false;
        mPlayingRewardedVideo = false;
        mLastRewardedVideoRequestCallback = null;
        mLastRewardedVideoRequestError = null;
        mLastRewardedVideoRequestAttemptCount = 0;
        
        mWaitingForVirtualCurrencyResponse = false;
        mVirtualCurrencyResponsesReceived = 0;
        
        mHandleCurrencyClientside = false;
        mClientsideCurrencyId = "";
        mClientsideCurrencyDelta = 1;
        
        mInitialized = false;
    }
    
    
    /**
     * Adds a FyberMediationEventListener to the list of classes to be notified of Fyber Mediation events.
     *
     * @param eventListener The event listener to add.
     */
    public void addEventListener(FyberMediationEventListener eventListener)
    {
        // The list allows duplicates. A listener added twice is notified twice, and
        // removeEventListener drops only one entry.
        mEventListeners.add(eventListener);
    }
    
    
    public void removeEventListener(FyberMediationEventListener eventListener)
    {
        mEventListeners.remove(eventListener);
    }
    
    
    /**
     * Each listed id gets its own currency request after a finished video. An id listed twice is
     * requested twice and counted twice toward completion.
     */
    public void addSupportedCurrency(String currencyId)
    {
        mSupportedCurrencies.add(currencyId);
        
        Log.d(TAG, "Added supported currency \"" + currencyId + "\"");
    }
    
    
    public void removeSupportedCurrency(String currencyId)
    {
        mSupportedCurrencies.remove(currencyId);
    }
    
    
    /**
     * Only this method turns on client-side mode. Nothing here turns it off again.
     */
    public void setHandleCurrencyClientside(String currencyId, int currencyDelta)
    {
        mHandleCurrencyClientside = true;
        mClientsideCurrencyId = currencyId;
        mClientsideCurrencyDelta = currencyDelta;
    }
    
    
    /**
     * Initializes the Fyber Mediation SDK with the provided app id and security token.
     * Logging is enabled or disabled based on ENABLE_FYBER_LOGGING setting.
     *
     * @param appId         The account's app id (for which advertisements are handled).
     * @param securityToken The account's secure key.
     */
    public void init(String appId, String securityToken)
    {
        // A null or empty id or token only logs a warning. Listeners get no onInitialized call.
        if (!(TextUtils.isEmpty(appId) || TextUtils.isEmpty(securityToken))) {
            // A repeated init only re-notifies listeners. SDK setup and the delayed first requests
            // happen only once.
            if (!mInitialized) {
                // Configure this class to listen for and handle incoming Fyber log calls
                FyberLogger.addLoggerListener(this);
                FyberLogger.enableLogging(ENABLE_FYBER_LOGGING);
                
                Log.d(TAG, "Initializing Fyber Mediation with app id " + appId + " ...");
                
                try {
                    mInitialized = true;
                    
                    // Providing our App Id - please update DEFAULT_APP_ID accordingly
                    Fyber fyberInstance = Fyber.with(appId, mParentActivity);
                    
                    // Providing our Security Token
                    fyberInstance.withSecurityToken(securityToken);
                    
                    // Start Fyber's SDK
                    Fyber.Settings settings = fyberInstance.start();
                    
                    // These apply to the settings object returned by start.
                    settings.notifyUserOnCompletion(NOTIFY_USER_ON_COMPLETION);
                    settings.notifyUserOnReward(NOTIFY_USER_ON_REWARD);
                } catch (IllegalArgumentException iae) {
                    Log.e(TAG, "IllegalArgumentException: " + iae.getLocalizedMessage());
                    mInitialized = false;
                    return;
                }
                
                Log.d(TAG, "Initialized Fyber Mediation with version " + Fyber.RELEASE_VERSION_STRING);
                
                // Notify any event listeners that we've initialized
                for (int count = 0; count < mEventListeners.size(); count++) {
                    mEventListeners.get(count).onInitialized();
                }
                
                // Handle initial interstitial and rewarded video requests if the appropriate configuration settings are used
                if (REQUEST_FIRST_VIDEO_ON_INIT || REQUEST_FIRST_INTERSTITIAL_ON_INIT) {
                    
                    // This runs on the main looper after REQUEST_ADS_ON_INIT_DELAY, which is 10000
                    // ms, or 10 s. Both first requests pass false, so they only cache ads and
                    // notify listeners instead of showing them.
                    Handler initAdsDelayedHandler = new Handler(Looper.getMainLooper());
                    Runnable initAdsDelayedRunnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (REQUEST_FIRST_VIDEO_ON_INIT == true) {
                                requestRewardedVideo(false);
                            }
                            
                            if (REQUEST_FIRST_INTERSTITIAL_ON_INIT == true) {
                                requestInterstitial(false);
                            }
                        }
                    };
                    
                    initAdsDelayedHandler.postDelayed(initAdsDelayedRunnable, REQUEST_ADS_ON_INIT_DELAY);
                }
            } else {
                for (int count = 0; count < mEventListeners.size(); count++) {
                    mEventListeners.get(count).onInitialized();
                }
            }
        } else {
            Log.w(TAG, "App ID and Security Token cannot be empty.");
        }
    }
    
    
    /**
     * Initializes the Fyber Mediation SDK with our default Fyber Mediation account's app id and
     * security token.
     */
    public void init()
    {
        init(DEFAULT_APP_ID, DEFAULT_SECURITY_TOKEN);
    }
    
    
    /**
     * @return Whether an interstitial is showing or a rewarded video is playing.
     */
    public boolean isShowingAd()
    {
        return mShowingInterstitial || mPlayingRewardedVideo;
    }
    
    
    /**
     * This MUST be called when our activity resumes (from the activity's onResume method).
     */
    public void onResume()
    {
        // Forward the lifecycle event to AdColony
        if (USE_ADCOLONY_MEDIATION) {
            
            // Lifecycle calls are only forwarded once AdColony reports itself configured.
            if (AdColony.isConfigured()) {
                AdColony.resume(mParentActivity);
            }
            
        }
    }
    
    
    /**
     * This MUST be called when our activity pauses (from the activity's onPause method).
     */
    public void onPause()
    {
        // Forward the lifecycle event to AdColony
        if (USE_ADCOLONY_MEDIATION) {
            
            if (AdColony.isConfigured()) {
                AdColony.pause();
            }
            
        }
    }
    
    
    /**
     * This MUST be called when the main activity receives results back (from activity's
     * onActivityResult method).  It will forward the results on to the interstitial or
     * rewarded video result handling.
     *
     * @param requestCode The request code used in the earlier Intent activity.
     * @param resultCode  The provided result code (should be RESULT_OK (-1) for successfully
     *                    returned activity results.
     * @param data        The results data of the returned activity.
     *
     * @return Whether the activity results were successfully handled.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        boolean success = false;
        
        // Only RESULT_OK results are forwarded. For any other result code, or before init, nothing
        // is dispatched, no dismissal events fire, and the showing and playing flags keep their
        // values.
        if (mInitialized && (resultCode == Activity.RESULT_OK)) {
            switch (requestCode) {
                case INTERSTITIAL_REQUEST_CODE:
                    success = handleInterstitialResult(data);
                    break;
                case REWARDED_VIDEO_REQUEST_CODE:
                    success = handleRewardedVideoResult(data);
                    break;
            }
        }
        
        return success;
    }
    
    
    private boolean handleInterstitialResult(Intent data)
    {
        final InterstitialAdCloseReason status = (InterstitialAdCloseReason) data.getSerializableExtra("AD_STATUS");
        if (status != null) {
            Log.d(TAG, "Interstitial engagement status: " + status.toString());
            
            if (status.equals(InterstitialAdCloseReason.ReasonUserClickedOnAd)) {
                for (int count = 0; count < mEventListeners.size(); count++) {
                    mEventListeners.get(count).onInterstitialClickedOn();
                }
            } else if (status.equals(InterstitialAdCloseReason.ReasonUserClosedAd)) {
                for (int count = 0; count < mEventListeners.size(); count++) {
                    mEventListeners.get(count).onInterstitialExplicitlyClosed();
                }
            } else if (status.equals(InterstitialAdCloseReason.ReasonError)) {
                final String error = data.getStringExtra("ERROR_MESSAGE");
                
                if (error != null) {
                    Log.e(TAG, "Interstitial Error: " + error);
                }
                
                for (int count = 0; count < mEventListeners.size(); count++) {
                    mEventListeners.get(count).onInterstitialError();
                }
            } else {
                for (int count = 0; count < mEventListeners.size(); count++) {
                    mEventListeners.get(count).onInterstitialError();
                }
            }
        }
        
        // Dismissal is reported for every result, including one with no AD_STATUS extra. It always
        // comes after the click, close or error event.
        for (int count = 0; count < mEventListeners.size(); count++) {
            mEventListeners.get(count).onInterstitialDismissed();
        }
        
        // This runs for every dismissal with showImmediately false, so the next interstitial is
        // only cached and announced, not shown.
        if (AUTOMATICALLY_REQUEST_NEW_INTERSTITIAL_AFTER_DISMISSAL == true) {
            requestInterstitial(false);
        }
        
        final Handler playbackFlagHandler = new Handler();
        Runnable playbackFlagRunnable = new Runnable() {
            @Override
            public void run()
            {
                mShowingInterstitial = false;
            }
        };
        
        // The flag stays true for 250 ms after the result arrives, so isShowingAd keeps reporting
        // an ad during that window. The no-argument Handler is bound to the calling thread's
        // looper, which is the main thread when this comes from onActivityResult.
        playbackFlagHandler.postDelayed(playbackFlagRunnable, 250);
        
        return true;
    }
    
    
    //==============================================================================================
    // Interstitials
    //==============================================================================================
    
    
    /**
     * Requests a new interstitial if we haven't already cached one.  When the request completes,
     * onAdAvailable will be called (if a new interstitial is available or there
     * was already a cached one) and set to "show immediately" as per initialization configuration
     * (or onAdNotAvailable will be called if a new interstitial is not available).  If the request
     * encounters an error, onRequestError will be called.
     */
    public void requestInterstitial()
    {
        // Request the interstitial using our default interstitial request callback
        requestInterstitial(mInterstitialRequestCallback, INTERSTITIAL_SHOW_IMMEDIATELY_DEFAULT);
    }
    
    
    /**
     * Requests a new interstitial if we haven't already cached one.  When the request completes,
     * onAdAvailable will be called (if a new interstitial is available or there
     * was already a cached one) and set to "show immediately" as per the provided showImmediately
     * parameter (or onAdNotAvailable will be called if a new interstitial is not available).  If
     * the request encounters an error, onRequestError will be called.
     *
     * @param showImmediately Whether the interstitial should be shown immediately when it is available.
     */
    public void requestInterstitial(boolean showImmediately)
    {
        // Request the interstitial using our default interstitial request callback
        requestInterstitial(mInterstitialRequestCallback, showImmediately);
    }
    
    
    /**
     * Requests a new interstitial if we haven't already cached one.  When the request completes,
     * onAdAvailable will be called on the provided callback (if a new interstitial is available or there
     * was already a cached one) and set to "show immediately" as per the provided showImmediately
     * parameter (or onAdNotAvailable will be called if a new interstitial is not available).  If
     * the request encounters an error, onRequestError will be called.
     *
     * @param callback        The callback to use in the request.
     * @param showImmediately Whether the interstitial should be shown immediately when it is available.
     */
    public void requestInterstitial(final RequestCallback callback, final boolean showImmediately)
    {
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Requests made before init trigger a lazy init with the default app id and token.
                // runOnUiThread runs this at once when already on the UI thread and posts it
                // otherwise.
                if (!mInitialized) {
                    init();
                }
                
                // The callback field is only cleared by that callback's own result handlers. A
                // second request with the same callback is dropped until the first one answers.
                if (mLastInterstitialRequestCallback == callback) {
                    Log.w(TAG, "Requesting interstitial with the same callback when request is still processing.");
                } else {
                    if (mLastInterstitialAvailableIntent != null) {
                        // We already have an interstitial available
                        if (showImmediately == true) {
                            Log.d(TAG, "We already have an Interstitial cached, show that one instead of requesting a new one");
                            
                            showInterstitial(mLastInterstitialAvailableIntent);
                        } else {
                            Log.d(TAG, "We already have an Interstitial cached, notify our event listeners that an Interstitial is ready to play");
                            
                            for (int count = 0; count < mEventListeners.size(); count++) {
                                mEventListeners.get(count).onAdAvailable(AdFormat.INTERSTITIAL, mLastInterstitialAvailableIntent);
                            }
                        }
                    } else {
                        mLastInterstitialRequestShowImmediately = showImmediately;
                        mLastInterstitialRequestCallback = callback;
                        Log.d(TAG, "Requesting new Interstitial ...");
                        InterstitialRequester interstitialRequester = InterstitialRequester.create(callback);
                        interstitialRequester.request(mParentActivity);
                    }
                }
            }
        });
    }
    
    
    public boolean isShowingInterstitial()
    {
        return mShowingInterstitial;
    }
    
    
    /**
     * Shows the cached interstitial Intent (created from a previously received Interstitial request),
     * if the interstitial manager has been properly used to initialize the Mediation Interface Manager
     * Activity and the mLastInterstitialAvailableIntent is not null.
     *
     * @return Whether the interstitial Intent was successfully started using the parent activity.
     */
    public boolean showInterstitial()
    {
        return showInterstitial(mLastInterstitialAvailableIntent);
    }
    
    
    /**
     * Shows the specified interstitialIntent (created from a previously received Interstitial request),
     * if the interstitial manager has been properly used to initialize the Mediation Interface Manager
     * Activity and the provided interstitialIntent is not null.
     *
     * @return Whether the interstitial Intent was successfully started using the parent activity.
     */
    public boolean showInterstitial(Intent interstitialIntent)
    {
        boolean success = false;
        
        if (mInitialized) {
            if (interstitialIntent == null) {
                Log.w(TAG, "Could not show Interstitial because an invalid intent was provided.");
            } else {
                Log.d(TAG, "Showing Interstitial ...");
                // The cache and the show-immediately flag are cleared as soon as the intent is
                // started, so showInterstitial() cannot start the same intent twice. It returns
                // false before init or for a null intent.
                mParentActivity.startActivityForResult(interstitialIntent, INTERSTITIAL_REQUEST_CODE);
                mLastInterstitialRequestShowImmediately = false;
                mLastInterstitialAvailableIntent = null;
                mShowingInterstitial = true;
                
                for (int count = 0; count < mEventListeners.size(); count++) {
                    mEventListeners.get(count).onInterstitialRequested();
                }
                
                success = true;
            }
        }
        
        return success;
    }
    
    
    //==============================================================================================
    // Rewarded Videos
    //==============================================================================================
    
    private boolean handleRewardedVideoResult(Intent data)
    {
        String engagementStatus = data.getStringExtra("ENGAGEMENT_STATUS");
        
        Log.d(TAG, "Rewarded Video engagement status was: " + engagementStatus);
        
        // Only a finished video leads to currency checks. Statuses other than the three listed
        // produce no listener event, but they still lead to the re-request below.
        if (engagementStatus.equals("CLOSE_FINISHED")) {
            Log.d(TAG, "User finished the ad completed.  Request currency update.");
            
            for (int count = 0; count < mEventListeners.size(); count++) {
                mEventListeners.get(count).onRewardedVideoPlaybackFinished();
            }
            
            // In client-side mode no server request is made. Listeners get the configured id and
            // delta right away, and the waiting flag is left untouched.
            if (!mHandleCurrencyClientside) {
                // This is set before any request goes out, and the counter is reset to 0 so this
                // round is counted from scratch. For example, with three supported currencies,
                // three requests are sent and the flag clears after the third answer.
                mWaitingForVirtualCurrencyResponse = true;
                mVirtualCurrencyResponsesReceived = 0;
                
                if (mSupportedCurrencies.size() > 0) {
                    for (int count = 0; count < mSupportedCurrencies.size(); count++) {
                        String currencyId = mSupportedCurrencies.get(count);
                        VirtualCurrencyRequester requester = VirtualCurrencyRequester.create(this).forCurrencyId(currencyId);
                        requester.request(mParentActivity);
                    }
                } else {
                    VirtualCurrencyRequester requester = VirtualCurrencyRequester.create(this);
                    requester.request(mParentActivity);
                }
            } else {
                Log.d(TAG, "Simulating currency response currencyId: " + mClientsideCurrencyId + " and delta of: " + mClientsideCurrencyDelta);
                
                for (int count = 0; count < mEventListeners.size(); count++) {
                    mEventListeners.get(count).onVirtualCurrencySuccess(mClientsideCurrencyId, mClientsideCurrencyDelta);
                }
            }
        } else if (engagementStatus.equals("CLOSE_ABORTED")) {
            Log.w(TAG, "User aborted the ad during playback.");
            
            for (int count = 0; count < mEventListeners.size(); count++) {
                mEventListeners.get(count).onRewardedVideoPlaybackAborted();
            }
        } else if (engagementStatus.equals("ERROR")) {
            Log.w(TAG, "Ad encountered an error.");
            
            for (int count = 0; count < mEventListeners.size(); count++) {
                mEventListeners.get(count).onRewardedVideoPlaybackError();
            }
        }
        
        // This runs for every engagement status. It passes playImmediately false, so it gets past
        // the pending-currency check and only caches the next video.
        if (AUTOMATICALLY_REQUEST_NEW_VIDEO_AFTER_COMPLETION == true) {
            requestRewardedVideo(false);
        }
        
        final Handler playbackFlagHandler = new Handler();
        Runnable playbackFlagRunnable = new Runnable() {
            @Override
            public void run()
            {
                mPlayingRewardedVideo = false;
            }
        };
        
        // The playing flag stays true for 250 ms after the result, so isShowingAd and
        // isPlayingRewardedVideo still report playback during that window.
        playbackFlagHandler.postDelayed(playbackFlagRunnable, 250);
        
        return true;
    }
    
    
    /**
     * Requests a new rewarded video if we haven't already cached one.  When the request completes,
     * onAdAvailable will be called if a new rewarded video is available (or there
     * was already a cached one) and set to "play immediately" as per initialization configuration
     * (or onAdNotAvailable will be called if a new rewarded video is not available).  If the request
     * encounters an error, onRequestError will be called.
     */
    public void requestRewardedVideo()
    {
        requestRewardedVideo(mRewardedVideoRequestCallback, REWARDED_VIDEO_PLAY_IMMEDIATELY_DEFAULT);
    }
    
    
    /**
     * Requests a new rewarded video if we haven't already cached one.  When the request completes,
     * onAdAvailable will be called if a new rewarded video is available (or there
     * was already a cached one) and set to "play immediately" as per the provided parameter
     * playImmediately (or onAdNotAvailable will be called if a new rewarded video is not available).  If the request
     * encounters an error, onRequestError will be called.
     *
     * @param playImmediately Whether the rewarded video should be played immediately when it is available.
     */
    public void requestRewardedVideo(boolean playImmediately)
    {
        requestRewardedVideo(mRewardedVideoRequestCallback, playImmediately);
    }
    
    
    /**
     * Requests a new rewarded video if we haven't already cached one.  When the request completes,
     * onAdAvailable will be called on the provided callback if a new rewarded video is available (or there
     * was already a cached one) and set to "play immediately" as per the provided parameter
     * playImmediately (or onAdNotAvailable will be called if a new rewarded video is not available).  If the request
     * encounters an error, onRequestError will be called.
     *
     * @param callback        The callback to use in the request.
     * @param playImmediately Whether the rewarded video should be played immediately when it is available.
     */
    public void requestRewardedVideo(final RequestCallback callback, final boolean playImmediately)
    {
        // This follows the same threading and lazy-init rules as requestInterstitial.
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (!mInitialized) {
                    init();
                }
                
                // A request is refused when this callback already has a request in flight. It is
                // also refused when it asks to play at once while currency responses for the last
                // finished video are still pending. Requests with playImmediately false still
                // pass, which lets the automatic re-request after completion go ahead.
                if (mLastRewardedVideoRequestCallback == callback || (playImmediately == true && mWaitingForVirtualCurrencyResponse == true)) {
                    Log.w(TAG, "Requesting rewarded video with the same callback when request is still processing.");
                } else {
                    if (mLastRewardedVideoAvailableIntent != null) {
                        // We already have a rewarded video available
                        if (playImmediately == true) {
                            Log.d(TAG, "We already have a RewardedVideo cached, play that one instead of requesting a new one");
                            
                            playRewardedVideo(mLastRewardedVideoAvailableIntent);
                        } else {
                            Log.d(TAG, "We already have a RewardedVideo cached, notify our event listeners that a video is ready to play");
                            
                            for (int count = 0; count < mEventListeners.size(); count++) {
                                mEventListeners.get(count).onAdAvailable(AdFormat.REWARDED_VIDEO, mLastRewardedVideoAvailableIntent);
                            }
                        }
                    } else {
                        mLastRewardedVideoRequestPlayImmediately = playImmediately;
                        mLastRewardedVideoRequestCallback = callback;
                        Log.d(TAG, "Requesting new RewardedVideo ...");
                        RewardedVideoRequester rewardedVideoRequester = RewardedVideoRequester.create(callback);
                        rewardedVideoRequester.request(mParentActivity);
                    }
                }
            }
        });
    }
    
    
    public boolean isPlayingRewardedVideo()
    {
        return mPlayingRewardedVideo;
    }
    
    
    /**
     * Begins playing the cached rewarded video Intent (created from a previously received rewarded video request),
     * if the rewarded video manager has been properly used to initialize the Mediation Interface Manager
     * Activity and the mLastRewardedVideoAvailableIntent is not null.
     *
     * @return Whether the rewarded video Intent was successfully started using the parent activity.
     */
    public boolean playRewardedVideo()
    {
        return playRewardedVideo(mLastRewardedVideoAvailableIntent);
    }
    
    
    /**
     * Begins playing the specified rewardedVideoIntent (created from a previously received rewarded video request),
     * if the rewarded video manager has been properly used to initialize the Mediation Interface Manager
     * Activity and the provided rewardedVideoIntent is not null.
     *
     * @return Whether the rewarded video Intent was successfully started using the parent activity.
     */
    public boolean playRewardedVideo(Intent rewardedVideoIntent)
    {
        boolean success = false;
        
        if (mInitialized) {
            if (rewardedVideoIntent == null) {
                Log.w(TAG, "Could not play rewarded video because an invalid intent was provided.");
            } else {
                Log.d(TAG, "Playing RewardedVideo ...");
                // The cache and the play-immediately flag are cleared once the intent is started,
                // so playRewardedVideo() cannot start the same intent twice. It returns false
                // before init or for a null intent.
                mParentActivity.startActivityForResult(rewardedVideoIntent, REWARDED_VIDEO_REQUEST_CODE);
                mLastRewardedVideoRequestPlayImmediately = false;
                mLastRewardedVideoAvailableIntent = null;
                mPlayingRewardedVideo = true;
                
                for (int count = 0; count < mEventListeners.size(); count++) {
                    mEventListeners.get(count).onRewardedVideoPlaybackRequested();
                }
                
                success = true;
            }
        }
        
        return success;
    }
    
    //
    // Rewarded video on-demand request event handling
    //
    
    private RequestCallback mRewardedVideoRequestCallback = new RequestCallback() {
        @Override
        public void onAdAvailable(Intent intent)
        {
            mLastRewardedVideoAvailableIntent = intent;
            mLastRewardedVideoRequestAttemptCount = 0;
            
            AdFormat format = AdFormat.fromIntent(intent);
            Log.d(TAG, "Ad with format: " + format.name() + " is available");
            // The video starts before listeners are notified. Because playRewardedVideo clears the
            // cached intent, after an automatic play the listeners receive an intent that is no
            // longer cached.
            if (mLastRewardedVideoRequestPlayImmediately) {
                playRewardedVideo(intent);
            }
            
            for (int count = 0; count < mEventListeners.size(); count++) {
                mEventListeners.get(count).onAdAvailable(format, intent);
            }
            
            mLastRewardedVideoRequestCallback = null;
        }
        
        
        @Override
        public void onAdNotAvailable(AdFormat format)
        {
            
            Log.d(TAG, "Ad with format: " + format.toString() + " is not available");
            // This must be cleared before the retry below. Otherwise the retry would match the
            // in-flight callback and be refused by the duplicate-request check.
            mLastRewardedVideoRequestCallback = null;
            
            // Retries go through requestRewardedVideo(boolean), so they always use the default
            // callback and the stored play-immediately choice. Worked count: the counter runs from
            // 0 to 4 with a retry each time. That makes one initial request plus 5 retries before
            // listeners get onAdNotAvailable and the counter returns to 0.
            if (mLastRewardedVideoRequestAttemptCount < MAX_NUMBER_OF_REPEATED_REWARDED_VIDEO_REQUEST_ATTEMPTS) {
                Log.d(TAG, "RewardedVideo ad was not available for attempt " + (mLastRewardedVideoRequestAttemptCount + 1) + "/" + MAX_NUMBER_OF_REPEATED_REWARDED_VIDEO_REQUEST_ATTEMPTS);
                Log.w(TAG, "Trying to request RewardedVideo ad again ...");
                ++mLastRewardedVideoRequestAttemptCount;
                requestRewardedVideo(mLastRewardedVideoRequestPlayImmediately);
            } else {
                for (int count = 0; count < mEventListeners.size(); count++) {
                    mEventListeners.get(count).onAdNotAvailable(format);
                }
                
                mLastRewardedVideoRequestAttemptCount = 0;
            }
        }
        
        
        @Override
        public void onRequestError(RequestError requestError)
        {
            mLastRewardedVideoRequestError = requestError;
            Log.e(TAG, "Something went wrong with the request: " + requestError.getDescription());
            
            for (int count = 0; count < mEventListeners.size(); count++) {
                mEventListeners.get(count).onRewardedVideoRequestError();
            }
            
            // The playing flag is only cleared if it was set. It uses the same 250 ms delay as
            // after a normal result.
            if (mPlayingRewardedVideo == true) {
                final Handler playbackFlagHandler = new Handler();
                Runnable playbackFlagRunnable = new Runnable() {
                    @Override
                    public void run()
                    {
                        mPlayingRewardedVideo = false;
                    }
                };
                
                playbackFlagHandler.postDelayed(playbackFlagRunnable, 250);
            }
            
            mLastRewardedVideoRequestCallback = null;
        }
    };
    
    //
    // Interstitial on-demand request event handling
    //
    
    private RequestCallback mInterstitialRequestCallback = new RequestCallback() {
        @Override
        public void onAdAvailable(Intent intent)
        {
            mLastInterstitialAvailableIntent = intent;
            mLastInterstitialRequestAttemptCount = 0;
            
            AdFormat format = AdFormat.fromIntent(intent);
            Log.d(TAG, "Ad with format: " + format.name() + " is available");
            // The show happens before listeners are notified. Because showInterstitial clears the
            // cached intent, after an automatic show the listeners receive an intent that is no
            // longer cached.
            if (mLastInterstitialRequestShowImmediately) {
                showInterstitial(intent);
            }
            
            for (int count = 0; count < mEventListeners.size(); count++) {
                mEventListeners.get(count).onAdAvailable(format, intent);
            }
            
            mLastInterstitialRequestCallback = null;
        }
        
        
        @Override
        public void onAdNotAvailable(AdFormat format)
        {
            Log.d(TAG, "Ad with format: " + format.toString() + " is not available");
            // This must be cleared before the retry below. Otherwise the retry would match the
            // in-flight callback and be dropped as a duplicate.
            mLastInterstitialRequestCallback = null;
            
            // This follows the same retry rule as rewarded videos. With a limit of 5, up to 6
            // requests in a row end with listeners notified once and the counter reset to 0.
            if (mLastInterstitialRequestAttemptCount < MAX_NUMBER_OF_REPEATED_INTERSTITIAL_REQUEST_ATTEMPTS) {
                Log.d(TAG, "Interstitial ad was not available for attempt " + (mLastInterstitialRequestAttemptCount + 1) + "/" + MAX_NUMBER_OF_REPEATED_INTERSTITIAL_REQUEST_ATTEMPTS);
                Log.w(TAG, "Trying to request Interstitial ad again ...");
                ++mLastInterstitialRequestAttemptCount;
                requestInterstitial(mLastInterstitialRequestShowImmediately);
            } else {
                for (int count = 0; count < mEventListeners.size(); count++) {
                    mEventListeners.get(count).onAdNotAvailable(format);
                }
                
                mLastInterstitialRequestAttemptCount = 0;
            }
            
        }
        
        
        @Override
        public void onRequestError(RequestError requestError)
        {
            mLastInterstitialRequestError = requestError;
            Log.e(TAG, "Something went wrong with the request: " + requestError.getDescription());
            
            for (int count = 0; count < mEventListeners.size(); count++) {
                mEventListeners.get(count).onInterstitialRequestError();
            }
            
            // The showing flag is only cleared if it was set. It uses the same 250 ms delay as
            // after a normal dismissal.
            if (mShowingInterstitial == true) {
                final Handler playbackFlagHandler = new Handler();
                Runnable playbackFlagRunnable = new Runnable() {
                    @Override
                    public void run()
                    {
                        mShowingInterstitial = false;
                    }
                };
                
                playbackFlagHandler.postDelayed(playbackFlagRunnable, 250);
            }
            
            mLastInterstitialRequestCallback = null;
        }
    };
    
    //
    // Virtual Currency Request event handling
    //
    
    @Override
    public void onError(VirtualCurrencyErrorResponse vcsError)
    {
        for (int count = 0; count < mEventListeners.size(); count++) {
            mEventListeners.get(count).onVirtualCurrencyError(vcsError);
        }
        
        Log.e(TAG, "VirtualCurrencyErrorResponse: " + vcsError.getErrorMessage() + " (Code: " + vcsError.getErrorCode() + ")");
        
        ++mVirtualCurrencyResponsesReceived;
        
        // Errors count toward completion just like successes. The waiting flag clears once as many
        // answers have arrived as currencies are listed. With an empty list, a single request
        // without a currency id is sent, and its first answer clears the flag, since any count is
        // at least 0.
        if (mVirtualCurrencyResponsesReceived >= mSupportedCurrencies.size()) {
            mWaitingForVirtualCurrencyResponse = false;
        }
    }
    
    
    @Override
    public void onSuccess(final VirtualCurrencyResponse vcsResponse)
    {
        double currentDeltaOfCoins = vcsResponse.getDeltaOfCoins();
        String currencyName = vcsResponse.getCurrencyName();
        String latestTransactionId = vcsResponse.getLatestTransactionId();
        String currencyId = vcsResponse.getCurrencyId();
        
        // Listeners only hear about responses that grant a positive amount.
        if (currentDeltaOfCoins > 0) {
            Log.d(TAG, "Virtual Currency Response success with currency: " + currencyName + ", lastTransactionId: " + latestTransactionId + ", currencyId: " + currencyId + " and delta of: " + currentDeltaOfCoins);
            
            for (int count = 0; count < mEventListeners.size(); count++) {
                mEventListeners.get(count).onVirtualCurrencySuccess(vcsResponse);
            }
        }
        
        ++mVirtualCurrencyResponsesReceived;
        
        // Responses with a zero or negative delta are still counted here, even though listeners
        // were not told about them.
        if (mVirtualCurrencyResponsesReceived >= mSupportedCurrencies.size()) {
            mWaitingForVirtualCurrencyResponse = false;
        }
    }
    
    //
    // Fyber logger interface
    //
    
    @Override
    public void log(FyberLogger.Level level, String tag, String msg, Exception e)
    {
        // When msg is null, the exception's message is used instead. Levels not listed in the
        // switch are not logged.
        String messageToLog = (msg != null ? msg : e.getMessage());
        
        switch (level) {
            case DEBUG:
                Log.d(tag, messageToLog);
                break;
            case ERROR:
                Log.e(tag, messageToLog);
                break;
            case INFO:
                Log.i(tag, messageToLog);
                break;
            case VERBOSE:
                Log.v(tag, messageToLog);
                break;
            case WARNING:
                Log.w(tag, messageToLog);
                break;
        }
    }
    
    /**
     * Forwards the error to every listener's onRequestError.
     */
    @Override
    public void onRequestError(RequestError requestError)
    {
        for (int count = 0; count < mEventListeners.size(); count++) {
            mEventListeners.get(count).onRequestError(requestError);
        }
    }
}
