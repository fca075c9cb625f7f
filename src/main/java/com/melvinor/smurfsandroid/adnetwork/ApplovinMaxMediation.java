/*
 * Connects the game's ad events to AppLovin MAX for interstitial and rewarded video, and to Tapjoy
 * for an offerwall, and reports the outcomes through mEventListener. onCreate connects Tapjoy and
 * initializes MAX. MAX ads start loading only in the initialization callback, and the offerwall
 * placement is created only once Tapjoy connects. For each MAX format the class walks an ordered
 * list of three ad unit ids: a load starts at the first, each failure moves to a unit not yet
 * tried, and when none is left it waits with exponential backoff before retrying. Offerwall
 * currency is added to a persisted integer option, and requestOfferWallReward hands it over and
 * zeroes it.
 */
package com.melvinor.smurfsandroid.adnetwork;

import android.app.Activity;
import android.os.Handler;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.melvinor.smurfsandroid.CC_Android;
import com.cyreria.Log;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPrivacyPolicy;
import com.tapjoy.TJStatus;
import com.tapjoy.Tapjoy;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The class itself is the MAX listener for rewarded ads, while interstitial callbacks go to the
 * separate interstitialListener field.
 */
public class ApplovinMaxMediation extends AdNetworkBase implements MaxRewardedAdListener {
    /**
     * Decides which set of unit ids buildRewardedAdUnitIds and buildInterstitialAdUnitIds put into
     * the lists; with false the non-Fire OS ids are used.
     */
    public static final boolean amazonKindle = false;


    private static final int OFFERWALLSTATE_IDLE = 0;
    private static final int OFFERWALLSTATE_SHOWREQUESTED = 1;
    private static final int OFFERWALLSTATE_OPEN = 2;
    private static final int OFFERWALLSTATE_DISMISSED = 3;
    private static final int OFFERWALLSTATE_REWARDREQUESTED = 4;
    /**
     * Guards showOfferWall against repeat calls: it proceeds only in IDLE or DISMISSED, and OPEN
     * lasts until the placement's onContentDismiss moves the state to DISMISSED.
     */
    private int mOfferWallState = OFFERWALLSTATE_IDLE;
    public static final String IS_OFW_SDK_KEY_PROD = "YOUR_TAPJOY_SDK_KEY";
    /**
     * Key of the persisted integer option that holds offerwall currency earned but not yet handed
     * to the listener.
     */
    public static final String ON_CURRENCY_GRANTED = "IronsourceOnCurrencyGranted";

    private static final String MAX_SDK_KEY = "YOUR_APPLOVIN_SDK_KEY";

    private static final String MAX_INTERSTITIAL_AD_UNIT_ID = "YOUR_MAX_INTERSTITIAL_AD_UNIT_ID";
    private static final String MAX_INTERSTITIAL_AD_UNIT_ID_SECONDARY = "YOUR_MAX_INTERSTITIAL_AD_UNIT_ID_SECONDARY";
    private static final String MAX_INTERSTITIAL_AD_UNIT_ID_TERTIARY = "YOUR_MAX_INTERSTITIAL_AD_UNIT_ID_TERTIARY";

    private static final String MAX_FIRE_OS_INTERSTITIAL_AD_UNIT_ID = "YOUR_MAX_FIRE_OS_INTERSTITIAL_AD_UNIT_ID";
    private static final String MAX_FIRE_OS_INTERSTITIAL_AD_UNIT_ID_SECONDARY = "YOUR_MAX_FIRE_OS_INTERSTITIAL_AD_UNIT_ID_SECONDARY";
    private static final String MAX_FIRE_OS_INTERSTITIAL_AD_UNIT_ID_TERTIARY = "YOUR_MAX_FIRE_OS_INTERSTITIAL_AD_UNIT_ID_TERTIARY";

    private static final String MAX_REWARDED_AD_UNIT_ID = "YOUR_MAX_REWARDED_AD_UNIT_ID";
    private static final String MAX_REWARDED_AD_UNIT_ID_SECONDARY = "YOUR_MAX_REWARDED_AD_UNIT_ID_SECONDARY";
    private static final String MAX_REWARDED_AD_UNIT_ID_TERTIARY = "YOUR_MAX_REWARDED_AD_UNIT_ID_TERTIARY";

    private static final String MAX_FIRE_OS_REWARDED_AD_UNIT_ID = "YOUR_MAX_FIRE_OS_REWARDED_AD_UNIT_ID";
    private static final String MAX_FIRE_OS_REWARDED_AD_UNIT_ID_SECONDARY = "YOUR_MAX_FIRE_OS_REWARDED_AD_UNIT_ID_SECONDARY";
    private static final String MAX_FIRE_OS_REWARDED_AD_UNIT_ID_TERTIARY = "YOUR_MAX_FIRE_OS_REWARDED_AD_UNIT_ID_TERTIARY";

    private MaxInterstitialAd interstitialAd;
    private MaxRewardedAd rewardedAd;
    /**
     * Both lists are filled once at construction and each branch of the builders adds exactly
     * three entries; index 0 is where every fresh load starts.
     */
    private final List<String> rewardedAdUnitIds = buildRewardedAdUnitIds();
    private final List<String> interstitialAdUnitIds = buildInterstitialAdUnitIds();
    /**
     * Counts consecutive rounds in which no untried rewarded unit was left to switch to; it sets
     * the backoff delay and is reset to 0 on a successful load.
     */
    private int retryAttempt = 0;
    /**
     * Set to false just before a rewarded show and to true in onUserRewarded, so onAdHidden can
     * tell a rewarded view from an aborted one.
     */
    private boolean rewardedThisImpression = false;
    private Activity currentActivity;
    /**
     * Placement name passed to showAd on the next rewarded show; it survives a not-ready request
     * and is cleared only after a show.
     */
    private String pendingRewardedPlacement;
    /**
     * Same rule for interstitials: kept until showInterstitial actually shows an ad.
     */
    private String pendingInterstitialPlacement;
    private int rewardedAdUnitIndex = 0;
    /**
     * Unit id the current rewardedAd was created for; null forces ensureRewardedAdInstance to
     * fetch a new instance on the next load.
     */
    private String rewardedAdUnitIdInUse = null;
    /**
     * Units already tried in the current round; the switch loop skips them, and a successful load,
     * a fresh load or an exhausted round empties the set.
     */
    private final Set<String> rewardedAttemptedAdUnits = new HashSet<>();
    private int interstitialRetryAttempt = 0;
    private int interstitialAdUnitIndex = 0;
    private String interstitialAdUnitIdInUse = null;
    private final Set<String> interstitialAttemptedAdUnits = new HashSet<>();


    /**
     * Returns a new list in fallback order: primary first, then secondary, then tertiary.
     */
    private List<String> buildRewardedAdUnitIds() {
        List<String> ids = new ArrayList<>();
        if (amazonKindle) {
            ids.add(MAX_FIRE_OS_REWARDED_AD_UNIT_ID);
            ids.add(MAX_FIRE_OS_REWARDED_AD_UNIT_ID_SECONDARY);
            ids.add(MAX_FIRE_OS_REWARDED_AD_UNIT_ID_TERTIARY);
        } else {
            ids.add(MAX_REWARDED_AD_UNIT_ID);
            ids.add(MAX_REWARDED_AD_UNIT_ID_SECONDARY);
            ids.add(MAX_REWARDED_AD_UNIT_ID_TERTIARY);
        }
        return ids;
    }

    private List<String> buildInterstitialAdUnitIds() {
        List<String> ids = new ArrayList<>();
        if (amazonKindle) {
            ids.add(MAX_FIRE_OS_INTERSTITIAL_AD_UNIT_ID);
            ids.add(MAX_FIRE_OS_INTERSTITIAL_AD_UNIT_ID_SECONDARY);
            ids.add(MAX_FIRE_OS_INTERSTITIAL_AD_UNIT_ID_TERTIARY);
        } else {
            ids.add(MAX_INTERSTITIAL_AD_UNIT_ID);
            ids.add(MAX_INTERSTITIAL_AD_UNIT_ID_SECONDARY);
            ids.add(MAX_INTERSTITIAL_AD_UNIT_ID_TERTIARY);
        }
        return ids;
    }


    /**
     * Sets up AppLovin MAX and the Tapjoy offerwall for the given activity
     */
    @Override
    public void onCreate(Activity context, AdNetworkEventListener event_listener) {
        // call super
        super.onCreate(context, event_listener);

        // store context for later calls
        currentActivity = context;

        // Configure Applovin MAX SDK
        AppLovinSdk sdk = AppLovinSdk.getInstance(context);
        // When the native layer returns bytes, they are decoded as UTF-8 and given to MAX as the
        // user identifier; with null no identifier is set.
        byte[] GoogleAdID = CC_Android.fromNative_GetAndroidID();
        if (GoogleAdID != null) {
            final String deviceAdvertisingId = new String(GoogleAdID, StandardCharsets.UTF_8);
            sdk.getSettings().setUserIdentifier(deviceAdvertisingId);
        }

        //establish connection to Tapjoy offerwall
        Hashtable<String, String> connectFlags = new Hashtable<>();
        connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "false");
        // Logging is switched off through the connect flag, and the advertising id opt-out is set
        // before connect is called.
        Tapjoy.optOutAdvertisingID(currentActivity, true);
        // Connect is asynchronous; until onConnectSuccess runs, offerwallPlacement stays null and
        // showOfferWall reports the offerwall as unavailable.
        Tapjoy.connect(currentActivity, IS_OFW_SDK_KEY_PROD, connectFlags, new TJConnectListener() {
            @Override
            public void onConnectSuccess() {
                // The placement, the currency listener and the balance request are set up only
                // after a successful connect; failure and warning are only logged and set up
                // nothing.
                setUpOfferWall();
                setEarnedCurrencyListener();
                getTJCurrencyBalance();
                Log.i("AdNetworkMediation", "Tapjoy Offerwall : onConnectSuccess ");
            }

            @Override
            public void onConnectFailure(int errCode, String message) {
                Log.i("AdNetworkMediation", "Tapjoy Offerwall : onConnectFailure ");
            }

            @Override
            public void onConnectWarning(int errCode, String message) {
                Log.i("AdNetworkMediation", "Tapjoy Offerwall : onConnectWarning with warning code: " + errCode + ":: message " + message);
            }
        });
        //reset offerwall state
        resetOfferWallState();

        //Init Applovin MAX
        sdk.initialize(AppLovinSdkInitializationConfiguration.builder(MAX_SDK_KEY, currentActivity)
                        .setMediationProvider( "max" ) .build(),
                new AppLovinSdk.SdkInitializationListener() {

                    // Both formats start their first load here, each from unit index 0, so loads
                    // are requested only after MAX reports that it is initialized.
                    @Override
                    public void onSdkInitialized(AppLovinSdkConfiguration configuration) {
                        // AppLovin SDK is initialized, start loading ads
                        Log.d("AdNetworkMediation", "vin_check_is ApplovinMax SDK is initialized ");
                        createRewardedAd();
                        createInterstitialAd();
                    }

                });
    }

    /**
     * Setup the offerwall placement. This is needed so that the placement can send callbacks to {@link TJPlacementListener}
     * when some events are called. When "OfferWall" is the placement that is receiving the events.
     */
    private TJPlacement offerwallPlacement;
    /**
     * Creates the Tapjoy placement named OfferWall with a listener that mostly logs, then requests
     * content so isContentReady can become true before the first show.
     */
    private void setUpOfferWall() {
        offerwallPlacement = Tapjoy.getPlacement("OfferWall", new TJPlacementListener() {
            @Override
            public void onRequestSuccess(TJPlacement placement) {
                Log.i("AdNetworkMediation", "Tapjoy Offerwall : onRequestSuccess ");
            }

            @Override
            public void onRequestFailure(TJPlacement placement, TJError tjError) {
                Log.i("AdNetworkMediation", "Tapjoy Offerwall : onRequestFailure ");
            }

            @Override
            public void onContentReady(TJPlacement placement) {
                Log.i("AdNetworkMediation", "Tapjoy Offerwall : onContentReady ");
            }

            @Override
            public void onContentShow(TJPlacement placement) {
                Log.i("AdNetworkMediation", "Tapjoy Offerwall : onContentShow ");
            }

            @Override
            public void onContentDismiss(TJPlacement placement) {
                Log.i("AdNetworkMediation", "Tapjoy Offerwall : onContentDismiss ");
                // Ends the open state so showOfferWall accepts the next call; 0 is the dismiss
                // code here, while showOfferWall passes 1 when nothing was ready.
                mOfferWallState = OFFERWALLSTATE_DISMISSED;
                mEventListener.onOfferWallDismissed(0);
                // The balance is fetched only to be logged; currency itself is credited through
                // the earned-currency listener.
                getTJCurrencyBalance();
                // prepare the next special offer right after closing
                offerwallPlacement.requestContent();
            }

            @Override
            public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
                Log.i("AdNetworkMediation", "Tapjoy Offerwall : onPurchaseRequest ");
                // The request is acknowledged with completed() and nothing is granted here; in
                // this class currency arrives only through the earned-currency listener.
                request.completed();
            }

            @Override
            public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
                Log.i("AdNetworkMediation", "Tapjoy Offerwall : onRewardRequest ");
                request.completed();
            }

            @Override
            public void onClick(TJPlacement placement) {
                Log.i("AdNetworkMediation", "Tapjoy Offerwall : onClick ");
            }
        });
        // prepare the first special offer
        offerwallPlacement.requestContent();
    }

    private void setEarnedCurrencyListener() {
        // Each earned-currency event adds its amount to the persisted total instead of reporting
        // it at once; requestOfferWallReward later hands the total over.
        Tapjoy.setEarnedCurrencyListener(new TJEarnedCurrencyListener() {
            @Override
            public void onEarnedCurrency(String currencyName, int amount) {
                Log.i("AdNetworkMediation", "Tapjoy Offerwall : onEarnedCurrency ");
                Log.d("Tapjoy", "User earned " + amount + " " + currencyName);
                storeOfferwallReward(amount);
            }
        });
    }

    /*
     * Retrieves the current amount of virtual currency from the server.  Used after Tapjoy connect is called.
     */
    private void getTJCurrencyBalance() {
        // Both callbacks only log; neither changes any state or reports to mEventListener.
        Tapjoy.getCurrencyBalance(new TJGetCurrencyBalanceListener() {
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

    @Override
    public void setTargetedAdsEnabled(boolean targetedAds) {
        Log.d("AdNetworkMediation", "setTargetedAdsEnabled - " + targetedAds);
        // Sets the Tapjoy GDPR subject flag and consent status to TRUE when targeted ads are
        // enabled and to FALSE otherwise.
        TJPrivacyPolicy tjPrivacyPolicy = Tapjoy.getPrivacyPolicy();
        if (targetedAds) {
            tjPrivacyPolicy.setSubjectToGDPR(TJStatus.TRUE);
            tjPrivacyPolicy.setUserConsent(TJStatus.TRUE);
            tjPrivacyPolicy.setUSPrivacy("1YYY");
        } else {
            tjPrivacyPolicy.setSubjectToGDPR(TJStatus.FALSE);
            tjPrivacyPolicy.setUserConsent(TJStatus.FALSE);
            tjPrivacyPolicy.setUSPrivacy("1YYY");
        }
    }

    /**
     * Shows the AppLovin mediation debugger on the UI thread
     */
    @Override
    public void showMediationDebugger() {
        // Before onCreate has stored an activity, the call is logged and dropped.
        if (currentActivity == null) {
            Log.d("AdNetworkMediation", "ApplovinMaxMediation: showMediationDebugger called without activity");
            return;
        }

        // The debugger is opened on the UI thread, so this method can be called from any thread.
        currentActivity.runOnUiThread(() -> {
            Log.d("AdNetworkMediation", "ApplovinMaxMediation: showMediationDebugger");
            AppLovinSdk sdk = AppLovinSdk.getInstance(currentActivity);
            sdk.showMediationDebugger();
        });
    }

    /**
     * Stores pending placement so it can be forwarded when the reward is shown.
     */
    @Override
    public void requestRewardedVideo(boolean playWhenReady, String placementType, String placementName) {
        // The name is kept in a field instead of being passed on, because the two-argument
        // overload reads it when it shows the ad.
        pendingRewardedPlacement = placementName;
        requestRewardedVideo(playWhenReady, placementType);
    }

    @Override
    public void requestRewardedVideo(boolean playWhenReady, String placementType) {
        Log.d("AdNetworkMediation", "ApplovinMaxMediation: requestRewardedVideo playImmediately=" + playWhenReady);
        // A ready ad is reported as available. When playWhenReady is false nothing is shown and no
        // load starts, so the loaded ad is kept for a later call.
        if (rewardedAd != null && rewardedAd.isReady()) {
            mEventListener.onAdAvailable(AD_FORMAT_REWARDED_VIDEO);
            if (playWhenReady) {
                mEventListener.onRewardedVideoPlaybackRequested();
                // The flag is cleared before showAd so that only a reward from this impression
                // decides whether onAdHidden reports an abort.
                rewardedThisImpression = false;
                rewardedAd.showAd(pendingRewardedPlacement, currentActivity);
                pendingRewardedPlacement = null;
            }
            return;
        }

        // Not ready, including before MAX has initialized while rewardedAd is still null:
        // unavailability is reported and loading restarts from the first unit, dropping any
        // fallback progress. The request is not shown automatically when the load later succeeds.
        mEventListener.onAdNotAvailable(AD_FORMAT_REWARDED_VIDEO);
        startFreshRewardedLoad();
    }

    /**
     * resetOfferWallState
     */
    @Override
    public void resetOfferWallState() {
        Log.d("AdNetworkMediation", "resetOfferWallState");
        mOfferWallState = OFFERWALLSTATE_IDLE;

    }

    /**
     * requestOfferWallReward
     */
    @Override
    public void requestOfferWallReward() {
        // Runs synchronously, so REWARDREQUESTED lasts only while this method runs; the balance
        // call is asynchronous and only logs.
        mOfferWallState = OFFERWALLSTATE_REWARDREQUESTED;
        getTJCurrencyBalance();
        // Takes the persisted total and zeroes it; for example, earned events of 5 and 10 give 15
        // here, and a second call right after reports 0.
        int reward = getAndResetOfferwallReward();
        mEventListener.onVirtualCurrencyResponseOfferWall("Smurfberry", "smurfberry", reward);
        mOfferWallState = OFFERWALLSTATE_IDLE;
    }

    /**
     * showOfferWall
     */
    @Override
    public void showOfferWall() {
        Log.d("AdNetworkMediation", "showOfferWall");
        // check if we are already in offerwallstate
        if (mOfferWallState == OFFERWALLSTATE_SHOWREQUESTED || mOfferWallState == OFFERWALLSTATE_OPEN || mOfferWallState == OFFERWALLSTATE_REWARDREQUESTED) {
            // ignore call
            return;
        }

        // the placement only exists once Tapjoy has connected
        if(offerwallPlacement != null && offerwallPlacement.isContentReady()) {
            // A ready placement moves the state to OPEN, which blocks further show calls until
            // onContentDismiss.
            Log.i("AdNetworkMediation", "showOfferWall: special Offer is ready");
            // offerwall is available
            Log.d("AdNetworkMediation", "showOfferWall: special Offer is ready");
            mOfferWallState = OFFERWALLSTATE_OPEN;
            mEventListener.onOfferWallStarted();
            offerwallPlacement.showContent();
        } else {
            // offerwall is not available
            Log.i("AdNetworkMediation", "showOfferWall: no special Offer available");
            Log.d("AdNetworkMediation", "showOfferWall: no special Offer available");
            // Content that is not ready, including a null placement before Tapjoy connects, is
            // reported at once as a dismissal with code 1. The state stays DISMISSED, which still
            // accepts a later call.
            mOfferWallState = OFFERWALLSTATE_DISMISSED;
            mEventListener.onOfferWallDismissed(1);
        }
    }

    /**
     * Synchronized with getAndResetOfferwallReward on this instance, so an earn event cannot fall
     * between that method's read and its reset; for example, a stored 5 plus a reward of 10 writes
     * 15.
     */
    private synchronized void storeOfferwallReward(int reward) {
        Log.d("AdNetworkMediation", "storeOfferwallReward - " + reward);
        int oldReward;
        oldReward = CC_Android.fromNative_CCOptionsGetInt(ON_CURRENCY_GRANTED,0);

        int newAmount=oldReward + reward;
        CC_Android.fromNative_CCOptionsSetInt(ON_CURRENCY_GRANTED, newAmount);
        Log.i("AdNetworkMediation", "addCurrency " + oldReward + " -> " + newAmount + ")");
    }

    /**
     * Returns the stored total and writes 0 only when the total was non-zero; an empty store
     * returns 0 without a write.
     */
    private synchronized int getAndResetOfferwallReward() {
        Log.d("AdNetworkMediation", "getAndResetOfferwallReward");
        int oldReward;
        oldReward = CC_Android.fromNative_CCOptionsGetInt(ON_CURRENCY_GRANTED,0);

        // clear the stored reward once it has been collected
        if (oldReward != 0) {
            CC_Android.fromNative_CCOptionsSetInt(ON_CURRENCY_GRANTED, 0);
        }
        return oldReward;
    }

    private void createInterstitialAd() {
        startFreshInterstitialLoad();
    }

    /**
     * requestInterstitial
     */
    @Override
    public void requestInterstitial() {
        // Both branches start a fresh load from the first interstitial unit, even when an ad is
        // already loaded.
        if (interstitialAd == null) {
            createInterstitialAd();
            return;
        }
        startFreshInterstitialLoad();
    }

    /**
     * isInterstitialReady
     */
    @Override
    public boolean isInterstitialReady() {
        // False before MAX initialization, while interstitialAd is still null.
        boolean isReady = interstitialAd != null && interstitialAd.isReady();
        Log.d("AdNetworkMediation", "ApplovinMaxMediation: isInterstitialReady -> " + isReady);
        return isReady;
    }

    /**
     * showInterstitial
     */
    @Override
    public void showInterstitial() {
        // When no ad is ready, the pending placement is kept and a fresh load from the first unit
        // starts; once it loads, only onInterstitialReady is reported and nothing is shown.
        if (interstitialAd != null && interstitialAd.isReady()) {
            interstitialAd.showAd(pendingInterstitialPlacement, currentActivity);
            pendingInterstitialPlacement = null;
            Log.d("AdNetworkMediation", "ApplovinMaxMediation: showInterstitial triggered");
        } else {
            Log.d("AdNetworkMediation", "ApplovinMaxMediation: showInterstitial called but not ready");
            startFreshInterstitialLoad();
        }
    }

    /**
     * The placement is stored before delegating, because showInterstitial() reads the field and
     * clears it only after a successful show.
     */
    @Override
    public void showInterstitial(String placement) {
        pendingInterstitialPlacement = placement;
        showInterstitial();
    }

    /**
     * Returns null for an empty list and resets an out-of-range index to 0, so callers get either
     * an entry of the list or null.
     */
    private String getCurrentRewardedAdUnitId() {
        if (rewardedAdUnitIds.isEmpty()) {
            return null;
        }
        if (rewardedAdUnitIndex < 0 || rewardedAdUnitIndex >= rewardedAdUnitIds.size()) {
            rewardedAdUnitIndex = 0;
        }
        return rewardedAdUnitIds.get(rewardedAdUnitIndex);
    }

    /**
     * Reuses the existing instance when it was made for the current id and otherwise fetches the
     * MAX instance for the new unit; the listener is set again on every pass. Without an activity
     * it returns early and leaves rewardedAd unchanged, while a null or empty id clears it.
     */
    private void ensureRewardedAdInstance() {
        if (currentActivity == null) {
            return;
        }
        String adUnitId = getCurrentRewardedAdUnitId();
        if (adUnitId == null || adUnitId.isEmpty()) {
            rewardedAd = null;
            rewardedAdUnitIdInUse = null;
            return;
        }
        if (rewardedAd == null || !adUnitId.equals(rewardedAdUnitIdInUse)) {
            rewardedAd = MaxRewardedAd.getInstance(adUnitId, currentActivity);
            rewardedAdUnitIdInUse = adUnitId;
        }
        rewardedAd.setListener(this);
    }

    /**
     * Records the unit as attempted before loading, so trySwitchToNextRewardedAdUnit skips it
     * after a failure; with no ad instance nothing is loaded.
     */
    private void loadRewardedAdForCurrentUnit() {
        ensureRewardedAdInstance();
        if (rewardedAd == null) {
            return;
        }
        if (rewardedAdUnitIdInUse != null) {
            rewardedAttemptedAdUnits.add(rewardedAdUnitIdInUse);
        }
        rewardedAd.loadAd();
    }

    /**
     * Starts a new round: the index goes back to the first unit and the attempted set is emptied,
     * so all three units can be tried again.
     */
    private void startFreshRewardedLoad() {
        rewardedAdUnitIndex = 0;
        rewardedAttemptedAdUnits.clear();
        loadRewardedAdForCurrentUnit();
    }

    /**
     * Scans the other units in circular order from the current index, loads the first one not yet
     * attempted and returns true. For example, with units A, B, C, attempted set {A} and index 0,
     * offset 1 picks B. When A, B and C have all been attempted, the round is reset to index 0
     * with no unit in use, and false is returned so the caller falls back to a delayed retry or a
     * fresh load.
     */
    private boolean trySwitchToNextRewardedAdUnit() {
        if (rewardedAdUnitIds.size() <= 1) {
            return false;
        }

        for (int offset = 1; offset < rewardedAdUnitIds.size(); ++offset) {
            int candidateIndex = (rewardedAdUnitIndex + offset) % rewardedAdUnitIds.size();
            String candidateId = rewardedAdUnitIds.get(candidateIndex);
            if (rewardedAttemptedAdUnits.contains(candidateId)) {
                continue;
            }

            rewardedAdUnitIndex = candidateIndex;
            ensureRewardedAdInstance();
            // A missing instance ends the scan with false and leaves the index on the candidate.
            if (rewardedAd == null) {
                return false;
            }
            if (candidateId != null) {
                rewardedAttemptedAdUnits.add(candidateId);
            }
            rewardedAd.loadAd();
            return true;
        }

        rewardedAttemptedAdUnits.clear();
        rewardedAdUnitIndex = 0;
        // Clearing the unit in use makes the next ensure call fetch a new instance for index 0,
        // even though rewardedAd is not null.
        rewardedAdUnitIdInUse = null;
        return false;
    }

    /**
     * Same clamping rule as the rewarded lookup, applied to the interstitial list.
     */
    private String getCurrentInterstitialAdUnitId() {
        if (interstitialAdUnitIds.isEmpty()) {
            return null;
        }
        if (interstitialAdUnitIndex < 0 || interstitialAdUnitIndex >= interstitialAdUnitIds.size()) {
            interstitialAdUnitIndex = 0;
        }
        return interstitialAdUnitIds.get(interstitialAdUnitIndex);
    }

    /**
     * Unlike the rewarded version, this needs no activity: a new MaxInterstitialAd is created when
     * the unit changes, and interstitialListener is attached on every call.
     */
    private void ensureInterstitialAdInstance() {
        String adUnitId = getCurrentInterstitialAdUnitId();
        if (adUnitId == null || adUnitId.isEmpty()) {
            interstitialAd = null;
            interstitialAdUnitIdInUse = null;
            return;
        }
        if (interstitialAd == null || !adUnitId.equals(interstitialAdUnitIdInUse)) {
            interstitialAd = new MaxInterstitialAd(adUnitId);
            interstitialAdUnitIdInUse = adUnitId;
        }
        interstitialAd.setListener(interstitialListener);
    }

    /**
     * Marks the unit as attempted and then loads; does nothing when the id was null or empty.
     */
    private void loadInterstitialAdForCurrentUnit() {
        ensureInterstitialAdInstance();
        if (interstitialAd == null) {
            return;
        }
        if (interstitialAdUnitIdInUse != null) {
            interstitialAttemptedAdUnits.add(interstitialAdUnitIdInUse);
        }
        interstitialAd.loadAd();
    }

    /**
     * Fresh round for interstitials: the first unit and an empty attempted set.
     */
    private void startFreshInterstitialLoad() {
        interstitialAdUnitIndex = 0;
        interstitialAttemptedAdUnits.clear();
        loadInterstitialAdForCurrentUnit();
    }

    /**
     * Same circular fallback scan as the rewarded version; a false result after a full round
     * leaves index 0, an empty attempted set and no unit in use.
     */
    private boolean trySwitchToNextInterstitialAdUnit() {
        if (interstitialAdUnitIds.size() <= 1) {
            return false;
        }

        for (int offset = 1; offset < interstitialAdUnitIds.size(); ++offset) {
            int candidateIndex = (interstitialAdUnitIndex + offset) % interstitialAdUnitIds.size();
            String candidateId = interstitialAdUnitIds.get(candidateIndex);
            if (interstitialAttemptedAdUnits.contains(candidateId)) {
                continue;
            }

            interstitialAdUnitIndex = candidateIndex;
            ensureInterstitialAdInstance();
            if (interstitialAd == null) {
                return false;
            }
            if (candidateId != null) {
                interstitialAttemptedAdUnits.add(candidateId);
            }
            interstitialAd.loadAd();
            return true;
        }

        interstitialAttemptedAdUnits.clear();
        interstitialAdUnitIndex = 0;
        interstitialAdUnitIdInUse = null;
        return false;
    }

    /**
     * isRewardedSurveyReady
     */
    @Override
    public boolean isRewardedSurveyReady() {
        // This class offers no rewarded surveys, so the answer is always false.
        return false;
    }

    /**
     * onResume
     */
    @Override
    public void onResume() {
        // Fetches the Tapjoy balance on each resume, and the result is only logged.
        super.onResume();

        Log.d("AdNetworkMediation", "onResume");
        {
            getTJCurrencyBalance();
        }

    }

    /**
     * onPause
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d("AdNetworkMediation", "onPause");
    }

    /**
     * A separate listener object for interstitials, because the class itself already receives the
     * rewarded callbacks, which use the same method names.
     */
    private final MaxAdListener interstitialListener = new MaxAdListener() {
        @Override
        public void onAdLoaded(MaxAd ad) {
            // A success ends the failure round: the backoff count returns to 0 and every unit can
            // be tried again.
            interstitialRetryAttempt = 0;
            interstitialAttemptedAdUnits.clear();
            Log.d("AdNetworkMediation", "ApplovinMaxMediation: Interstitial onAdLoaded");
            mEventListener.onInterstitialReady();
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            Log.d("AdNetworkMediation", "ApplovinMaxMediation: Interstitial onAdLoadFailed code=" + error.getCode() + " msg=" + error.getMessage());
            // Each failed unit is reported to the listener, even when a fallback unit is tried
            // next.
            mEventListener.onInterstitialLoadFailed(error.getCode());
            if (trySwitchToNextInterstitialAdUnit()) {
                Log.d("AdNetworkMediation", "ApplovinMaxMediation: Interstitial switching to fallback after failure on " + adUnitId);
                return;
            }
            interstitialRetryAttempt++;
            // The backoff is 2 to the power of the attempt count, capped at 6, in seconds: attempt
            // 1 waits 2 s, attempt 3 waits 8 s, and attempt 6 and later wait 64 s.
            long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, interstitialRetryAttempt)));
            // new Handler() uses the calling thread's looper; after an exhausted round, the retry
            // loads the first unit again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (interstitialAd != null) {
                        loadInterstitialAdForCurrentUnit();
                    }
                }
            }, delayMillis);
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            Log.d("AdNetworkMediation", "ApplovinMaxMediation: Interstitial onAdDisplayed");
            mEventListener.onInterstitialShown();
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            Log.d("AdNetworkMediation", "ApplovinMaxMediation: Interstitial onAdHidden");
            mEventListener.onInterstitialDismissed();
            // Reloads after each close so the next interstitial is prepared, starting again from
            // the first unit.
            startFreshInterstitialLoad();
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            Log.d("AdNetworkMediation", "ApplovinMaxMediation: Interstitial onAdDisplayFailed code=" + error.getCode());
            // A display failure is reported through the load-failure callback. Loading then moves
            // to the next unattempted unit or starts a fresh round, with no backoff delay.
            mEventListener.onInterstitialLoadFailed(error.getCode());
            if (trySwitchToNextInterstitialAdUnit()) {
                Log.d("AdNetworkMediation", "ApplovinMaxMediation: Interstitial fallback after display failure on " + interstitialAdUnitIdInUse);
                return;
            }
            startFreshInterstitialLoad();
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            Log.d("AdNetworkMediation", "ApplovinMaxMediation: Interstitial onAdClicked");
        }
    };

    private void createRewardedAd() {
        startFreshRewardedLoad();
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        // A rewarded success resets the backoff count and the attempted set and announces
        // availability; the ad is not shown here.
        retryAttempt = 0;
        rewardedAttemptedAdUnits.clear();
        Log.d("AdNetworkMediation", "ApplovinMaxMediation: Rewarded onAdLoaded");
        mEventListener.onAdAvailable(AD_FORMAT_REWARDED_VIDEO);
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        Log.d("AdNetworkMediation", "ApplovinMaxMediation: Rewarded onAdLoadFailed code=" + error.getCode() + " msg=" + error.getMessage());
        // Unavailability is reported for each failed unit, even when a fallback unit is tried
        // next.
        mEventListener.onAdNotAvailable(AD_FORMAT_REWARDED_VIDEO);
        if (trySwitchToNextRewardedAdUnit()) {
            Log.d("AdNetworkMediation", "ApplovinMaxMediation: Rewarded switching to fallback after failure on " + adUnitId);
            return;
        }
        retryAttempt++;
        // Same backoff as for interstitials, 2^min(6, retryAttempt) seconds; for example, the
        // second exhausted round waits 4 s.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // There is no null check here; loadRewardedAdForCurrentUnit returns early by
                // itself when no instance can be made.
                loadRewardedAdForCurrentUnit();
            }
        }, delayMillis);
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        Log.d("AdNetworkMediation", "ApplovinMaxMediation: Rewarded onAdDisplayFailed code=" + error.getCode());
        // The playback is reported as finished together with a currency error, and then loading
        // moves on without backoff.
        mEventListener.onRewardedVideoPlaybackFinished();
        mEventListener.onVirtualCurrencyErrorEvent("reward unavailable", "0");
        if (trySwitchToNextRewardedAdUnit()) {
            Log.d("AdNetworkMediation", "ApplovinMaxMediation: Rewarded fallback after display failure on " + rewardedAdUnitIdInUse);
            return;
        }
        startFreshRewardedLoad();
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        Log.d("AdNetworkMediation", "ApplovinMaxMediation: Rewarded onAdDisplayed");
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        Log.d("AdNetworkMediation", "ApplovinMaxMediation: Rewarded onAdClicked");
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        Log.d("AdNetworkMediation", "ApplovinMaxMediation: Rewarded onAdHidden");
        // With no onUserRewarded since the show, the impression is reported as aborted; in both
        // cases a fresh load from the first unit follows.
        if (!rewardedThisImpression) {
            mEventListener.onRewardedVideoPlaybackAborted();
        }
        startFreshRewardedLoad();
    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        Log.d("AdNetworkMediation", "ApplovinMaxMediation: onUserRewarded amount=" + reward.getAmount() + " label=" + reward.getLabel());
        rewardedThisImpression = true;
        mEventListener.onRewardedVideoPlaybackFinished();
        // The reported amount is always 1; the amount and label from MAX are only logged.
        mEventListener.onVirtualCurrencySuccessEvent("Smurfberry Bit", "smurfberry_bit", 1);
    }

}
