/*
 * Presents a cached VAST video ad inside an activity and reports its VAST tracking events. In a
 * fresh presentation, setupViews builds a hidden end-card WebView, a VideoView and the video, skip
 * and Learn More controls. It asks the cache controller for the cached video file and starts a
 * background player request that supplies the thank-you URL, recovery URL and viewing id. During
 * playback two self-reposting handler runnables run: one updates the countdowns and one fires the
 * quartile tracking. finishVideo hides the video, loads the thank-you page and marks payout
 * complete 8 seconds later. closeViewController runs its close steps once, and the lifecycle
 * overrides pause and resume the video, audio focus and the network error dialog.
 */
package com.draratix.android.sdk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.draratix.android.sdk.analytics.ClientErrorControllerIf;
import com.draratix.android.sdk.analytics.EventController;
import com.draratix.android.sdk.api.data.Ad;
import com.draratix.android.sdk.api.data.OfferCacheEntity;
import com.draratix.android.sdk.api.data.VastVideoTracking;
import com.draratix.android.sdk.core.DependencyHolder;
import com.draratix.android.sdk.graphics.DraraTixLearnMoreController;
import com.draratix.android.sdk.graphics.DraraTixSkipController;
import com.draratix.android.sdk.graphics.DraraTixVideoController;
import com.draratix.android.sdk.preload.CacheControllerIf;
import com.draratix.android.sdk.presentation.ActivityResultListener;
import com.draratix.android.sdk.utility.BaseThreadPoolExecutor;
import com.draratix.android.sdk.utility.DetachableClickListener;
import com.draratix.android.sdk.utility.HttpRequest;
import com.draratix.android.sdk.utility.DraraTixErrorType;
import com.draratix.android.sdk.utility.DraraTixLog;
import com.draratix.android.sdk.utility.DraraTixViewUtilities;
import com.draratix.android.sdk.utility.OfferJSInterface;
import com.draratix.android.sdk.utility.PlayerRequestTask;
import com.draratix.android.sdk.utility.Utils;

import org.json.JSONObject;

import fgl.android.support.annotation.NonNull;
import fgl.android.support.annotation.Nullable;

import java.io.IOException;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;

import okhttp3.hyprmx.Call;
import okhttp3.hyprmx.Callback;
import okhttp3.hyprmx.Response;

/**
 * A presentation controller for VAST video ads that is responsible for presenting the ad
 * to the user, tracking playback events, and notifying the SDK of user actions.
 */
public class DraraTixVastViewController extends DraraTixBaseViewController {


    //
    // Member Variables
    //

    /**
     * The audio focus listener.  Controls playback changes when the audio focus status changes.
     */
    @Nullable
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;

    /**
     * The audio manager.  Handles audio focus requests and changes.
     */
    @Nullable
    private AudioManager audioManager;

    /**
     * The id of the primary WebView.
     */
    public static final int DRARATIX_PRIMARY_WEBVIEW = 350;

    /**
     * The duration of the video in milliseconds.
     */
    private int videoDuration;

    /**
     * The VAST video offer.
     */
    @NonNull
    private final Ad ad;

    /**
     * The id of the ad.
     */
    String adId;

    /**
     * The cache controller.
     */
    @NonNull
    final CacheControllerIf cacheController;

    /**
     * The video player
     */
    @Nullable
    VideoView videoView;

    /**
     * The view controller of the controls for the video.
     */
    @Nullable
    DraraTixVideoController videoController;

    /**
     * Asynchronous event controller. Manages communication with the backend.
     */
    @NonNull
    final EventController eventController;

    /**
     * Responsible for handling messages posted to it.
     */
    @NonNull
    final Handler handler;

    /**
     * A Runnable responsible for tracking the progress of the video playback and sending a tracking
     * event at the percentage marks of a video.
     */
    @Nullable
    Runnable pollRunnable;

    /**
     * A Runnable responsible for updating the playback time of the video.
     */
    @Nullable
    Runnable updateRunnable;

    /**
     * The view controller of the Learn More button and container.
     */
    @Nullable
    DraraTixLearnMoreController learnMoreController;

    /**
     * Whether the close button is shown.
     */
    private boolean showCloseButton = true;

    /**
     * Indicates that the offer is about to be totally closed.
     */
    private boolean finished;

    /**
     * The view controller of the close button and progress bar.
     */
    @Nullable
    DraraTixSkipController skipController;

    /**
     * The cached VAST video offer.
     */
    @Nullable
    OfferCacheEntity offerCacheEntity;

    /**
     * Vast tracking object.
     */
    @Nullable
    VastVideoTracking vastTracking;

    /**
     * The skipoffset recieved from the server.
     */
    private int skipOffset;

    /**
     * An alert dialog that is displayed when the user clicks the close button on the video.
     */
    @Nullable
    AlertDialog cancellationDialog;

    /**
     * Indicates whether the update and poll callbacks are running.
     */
    boolean callbacksStarted;

    /**
     * Tracks current video position
     */
    private int savedPosition;

    /**
     * The primary web view.
     */
    @Nullable
    WebView webView;

    /**
     * The video end card to display.
     */
    @Nullable
    String thankYouUrl;

    /**
     * The click through URL opened by the Learn More button.
     */
    @Nullable
    String clickThroughUrl;

    /**
     * Various end points to track on the server.
     */
    boolean firstQuartile, midpoint, thirdQuartile, skipped, complete;

    /**
     * The probability used to sample tracking when no global tracking probability is set.
     * -1 means it is not set.
     */
    float trackingRate;

    /**
     * A random generator.
     */
    @Nullable
    Random random;

    /**
     * Network error dialog.
     */
    @Nullable
    AlertDialog networkErrorDialog;

    /**
     * Whether the network error dialog was showing when the activity was stopped.
     */
    private boolean dialogWasShowing;

    /**
     * Guards the creative-view and impression tracking in setupViews so that those URL lists are
     * sent at most once for this controller.
     */
    private boolean impressionSent;

    /**
     * An Executor used for making player requests.
     **/
    private static final ExecutorService playerRequestExecutor =
            BaseThreadPoolExecutor.newFixedThreadPool("player_request_thread", 1);


    /**
     * The recovery URL returned in the player response. Should be loaded if thank_you_url returns
     * an error.
     */
    @Nullable
    String recoveryUrl;

    /**
     * The catalog frame params
     */
    @Nullable
    String catalogParams;

    /**
     * The viewing ID.
     */
    @Nullable
    String viewingId;

    String pendingUrl;

    /**
     * The path to the cached video.
     */
    @Nullable
    private String videoPath;

    /**
     * Saved instance state from the Activity. Will be null unless the activity is being
     * re-created by the OS.
     */
    @Nullable
    private Bundle savedState;

    /**
     * UNKNOWN_POSITION means the video position is not set yet.
     */
    private static final int UNKNOWN_POSITION = -1;
    int seekTarget;

    /**
     * The chrome client of the primary web view.
     */
    @Nullable
    private DraraTixWebChromeClient webChromeClient;

    /**
     * Receives the error reports sent before the controller closes: a missing video file, a media
     * player error, no cache entry, a null ad or a completed payout with no URL. Every one of them
     * is sent with level 4.
     */
    final ClientErrorControllerIf clientErrorController;


    //
    // Base Class Methods
    //


    /**
     * Responsible for subclass specific initialization.
     */
    public DraraTixVastViewController(@NonNull Activity activity, @Nullable Bundle savedInstanceState,
                                    @NonNull Ad offer, @NonNull EventController eventController,
                                    @NonNull CacheControllerIf cacheController,
                                    @NonNull Handler handler,
                                    @NonNull DraraTixBaseViewController.BaseParams baseParams, @NonNull ClientErrorControllerIf clientErrorController,
                                    @NonNull ActivityResultListener activityResultListener, long creationTime, @NonNull String adId) {


        // The base controller must be built first. The remaining assignments only store
        // references, and the cache lookup and views are deferred to setupViews.
        super(activity, baseParams, activityResultListener, creationTime);
        // Construction must happen on the main thread, like nearly every method here, because the
        // handler callbacks and view changes share these fields without locking.
        Utils.assertRunningOnMainThread();
        this.savedState = savedInstanceState;
        this.ad = offer;
        this.eventController = eventController;
        this.cacheController = cacheController;
        this.handler = handler;
        this.clientErrorController = clientErrorController;
        // The adId argument is kept as catalogParams. setupViews later passes it to
        // getParametersForCatalogFrameRequest and replaces it with the result, while the adId
        // field is filled from ad.getId().
        this.catalogParams = adId;
    }

    /**
     * Decides whether tracking should be sent, based on the global tracking probability, the
     * tracking rate or a default probability of 0.2.
     */
    private boolean shouldSendTracking() {
        // Precedence: a global probability of 0 or more wins, otherwise trackingRate unless it is
        // -1, otherwise 0.2. Example: a global probability of 0.5 returns true only when the draw
        // is below 0.5. random is created in setupViews, so that must run before this method.
        boolean shouldTrack = true;
        Utils.assertRunningOnMainThread();
        if (Utils.getTrackingProbability() >= 0.0F) {
            if (!(random.nextFloat() < Utils.getTrackingProbability())) {
                shouldTrack = false;
            }
        } else if (trackingRate != -1.0F) {
            if (!(random.nextFloat() < trackingRate)) {
                shouldTrack = false;
            }
        } else if (!(random.nextFloat() <= 0.2F)) {
            shouldTrack = false;
        }
        return shouldTrack;
    }

    /**
     * Sends a GET request to every URL in a VAST Tracking event list.
     *
     * @param trackingUrls list of URLs to track.
     */
    private void trackUrls(@Nullable List<String> trackingUrls) {
        Utils.assertRunningOnMainThread();
        // A null list sends nothing. Each URL is passed separately to sendTrackingUrl, which drops
        // invalid URLs on its own, so one bad entry does not stop the rest.
        if (trackingUrls != null) {
            for (String url : trackingUrls) {
                sendTrackingUrl(url);
            }
        }

    }

    /**
     * Ensures that Audio Focus gain and loss events are properly sent to the view controller. On
     * AudioFocus loss, pause the player. On AudioFocus regain, resume.
     */
    private void setAudioFocus(boolean shouldListen) {
        Utils.assertRunningOnMainThread();

        // audioManager is created only in the fresh-presentation branch of setupViews. After
        // re-creation from saved state it stays null, and every focus request or release here
        // becomes a no-op.
        if (audioManager != null) {
            if (shouldListen) {
                // Asks for permanent focus on the music stream. The listener built in setupViews
                // pauses on any kind of loss and resumes on regain.
                audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            } else {
                // Focus must be released with the same listener object that requested it, so the
                // field is reused rather than a new listener.
                audioManager.abandonAudioFocus(audioFocusListener);
            }
        }
    }

    /**
     * Sets the recovery URL.
     */
    private void setRecoveryUrl(@Nullable String url) {
        Utils.assertRunningOnMainThread();
        recoveryUrl = url;
    }

    /**
     * Shows the video and skip controls when they are hidden, hides them otherwise.
     */
    private void toggleVideoControls() {
        Utils.assertRunningOnMainThread();
        // The skip controls follow the state of the video controls, so the two always show or hide
        // together. Both controllers must already exist; the only caller is the container tap
        // listener, which checks that the video is shown and not skipped.
        if (videoController.getVisibility() == View.INVISIBLE) {
            videoController.setVisibility(View.VISIBLE);
            skipController.setVisibility(View.VISIBLE);
        } else {
            videoController.setVisibility(View.INVISIBLE);
            skipController.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A runnable class responsible for updating the playback time of the video.
     */
    private Runnable createUpdateRunnable() {
        Utils.assertRunningOnMainThread();
        return new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    Utils.assertRunningOnMainThread();
                    // Shows the remaining time, duration minus position. Example: a duration of
                    // 30000 ms at position 12000 ms shows 18000.
                    videoController.setTime(videoDuration - videoView.getCurrentPosition());
                    // The skip countdown runs only when the offer is skippable: the offset is
                    // nonzero and shorter than the video. This is the same test setupViews uses
                    // before it adds the skip controller.
                    if (skipOffset != 0 && skipOffset < videoDuration) {
                        skipController.setTime(skipOffset - videoView.getCurrentPosition());
                    }
                }
                // Reposts every 50 ms even while videoView is null. The chain stops only when
                // cancelPendingCallbacks removes it from the handler.
                handler.postDelayed(this, 50);
            }
        };
    }

    /**
     * A runnable class responsible for tracking the progress of the video playback and sending a
     * tracking event at the percentage marks of a video.
     */
    private Runnable createPollRunnable() {
        Utils.assertRunningOnMainThread();
        return new Runnable() {
            @Override
            public void run() {
                Utils.assertRunningOnMainThread();
                if (videoView != null && videoDuration > 0) {
                    //add another 100ms to play time to ensure
                    //All tracking events will be triggered.
                    float currentPlayTimePerc = (videoView.getCurrentPosition() + 100f) / videoDuration;
                    // The bands are half-open, so at most one event fires per tick, and each flag
                    // keeps its event to a single send. The third quartile has no upper bound, so
                    // any position from 75% to the end can trigger it.
                    if (currentPlayTimePerc >= .25f && currentPlayTimePerc < .50f && !firstQuartile) {
                        if (vastTracking != null) {
                            trackUrls(vastTracking.firstQuartiles);
                        }
                        firstQuartile = true;
                    } else if (currentPlayTimePerc >= .50f && currentPlayTimePerc < .75f && !midpoint) {
                        if (vastTracking != null) {
                            trackUrls(vastTracking.midpoints);
                        }
                        midpoint = true;
                    } else if (currentPlayTimePerc >= .75f && !thirdQuartile) {
                        if (vastTracking != null) {
                            trackUrls(vastTracking.thirdQuartiles);
                        }
                        thirdQuartile = true;
                    }
                }
                // Polls twenty times per video length. Example: a 30000 ms video repeats every
                // 1500 ms. A duration of 0 gives a delay of 0.
                handler.postDelayed(this, videoDuration / 20);
            }
        };
    }

    /**
     * Pause the video playback.
     */
    final void pauseVideo() {

        Utils.assertRunningOnMainThread();
        // The runnables are cancelled and audio focus is released even when nothing is playing, so
        // every caller stops the countdowns and quartile polling.
        cancelPendingCallbacks();
        setAudioFocus(false);

        // The position is saved only while the video is really playing and not skipped.
        // resumeVideo seeks back to it. Hiding the view keeps it from showing behind the end card
        // or the closable WebView.
        if (!skipped &&
                videoView != null &&
                videoView.isPlaying()) {
            savedPosition = videoView.getCurrentPosition();
            videoView.pause();
            videoView.setVisibility(View.GONE);
        }

    }

    /**
     * Resume the video playback.
     */
    final void resumeVideo() {

        Utils.assertRunningOnMainThread();
        // Nothing happens while a network error dialog exists, after a skip, or while the video is
        // already playing. A second call during playback therefore does not seek or restart the
        // runnables.
        if (networkErrorDialog == null &&
                !skipped &&
                videoView != null &&
                !videoView.isPlaying()) {
            if (clickThroughUrl != null) {
                learnMoreController.setVisibility(View.VISIBLE);
            }
            Utils.assertRunningOnMainThread();
            // The callbacksStarted guard keeps a second copy of each self-reposting runnable off
            // the handler. A second copy would double the countdown updates and the quartile
            // checks.
            if (!callbacksStarted) {
                callbacksStarted = true;
                updateRunnable.run();
                pollRunnable.run();
            }

            setAudioFocus(true);

            videoView.setVisibility(View.VISIBLE);
            // savedPosition starts at -1 from setupViews and holds the last paused position after
            // a pause.
            videoView.seekTo(savedPosition);
            videoView.start();

            // Controls start hidden on resume. A tap on the container shows them through
            // toggleVideoControls.
            videoController.setVisibility(View.INVISIBLE);
            skipController.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the layout parameters for the skip controller.
     */
    @NonNull
    private RelativeLayout.LayoutParams buildSkipLayoutParams() {
        int currentOrientation = Utils.getCurrentScreenOrientation(activity);
        int newBottomMargin;
        // The orientation picks 7 dp in portrait or reverse portrait and 20 dp otherwise. Despite
        // its name, newBottomMargin becomes the right margin, while the bottom margin is a fixed
        // 25 dp.
        if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || currentOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
            newBottomMargin = 7;
        } else {
            newBottomMargin = 20;
        }

        RelativeLayout.LayoutParams skipControllerLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // ABOVE needs videoController's id, so this is built only after videoController exists,
        // both in setupViews and in updateLayout.
        skipControllerLayoutParams.addRule(RelativeLayout.ABOVE,
                videoController.getId());
        skipControllerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); // Right
        skipControllerLayoutParams.setMargins(
                0,
                0,
                DraraTixViewUtilities.convertDpToPixel(newBottomMargin, activity),
                DraraTixViewUtilities.convertDpToPixel(25, activity));
        return skipControllerLayoutParams;
    }

    /**
     * Builds the layout parameters for the learn more controller.
     */
    @NonNull
    private RelativeLayout.LayoutParams buildLearnMoreLayoutParams() {
        int currentOrientation = Utils.getCurrentScreenOrientation(activity);
        int newBottomMargin;
        // The same 7 or 20 dp value as the skip controller, used here as the left margin. This
        // mirrors the skip button on the opposite side above the video controls.
        if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || currentOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
            newBottomMargin = 7;
        } else {
            newBottomMargin = 20;
        }

        RelativeLayout.LayoutParams learnMoreLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        learnMoreLayoutParams.addRule(RelativeLayout.ABOVE, videoController.getId());
        learnMoreLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        learnMoreLayoutParams.setMargins(DraraTixViewUtilities.convertDpToPixel(newBottomMargin, activity),
                0,
                0,
                DraraTixViewUtilities.convertDpToPixel(25, activity));
        return learnMoreLayoutParams;
    }

    /**
     * Shows an alert dialog that gives the user two options: Continue Video, Exit Video. The
     * continue video option gives the user the opportunity to continue video and not skip whereas
     * the exit video option will close the view controller.
     */
    final void showCancellationDialog() {
        Utils.assertRunningOnMainThread();

        //If any of messageText, exitText and continueText is null, display no dialog.
        if (ad.cancellationDialog == null || ad.cancellationDialog.messageText == null ||
                ad.cancellationDialog.exitText == null || ad.cancellationDialog.continueText == null) {
            // JavaScript in the end-card WebView is switched off before closing. Because webView
            // is dereferenced here, setupViews must already have run.
            webView.getSettings().setJavaScriptEnabled(false);
            closeViewController();
        } else {

            // The exit listener is wrapped so that clearOnDetach, below, can tie its lifetime to
            // the dialog window.
            final DetachableClickListener exitClickListener = DetachableClickListener.wrap(new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(@NonNull DialogInterface dialog, int which) {
                    if (cancellationDialog != null && cancellationDialog.isShowing()) {
                        dialog.dismiss();
                    }
                    webView.getSettings().setJavaScriptEnabled(false);
                    closeViewController();
                }
            });

            cancellationDialog = new AlertDialog.Builder(activity)
                    .setMessage(ad.cancellationDialog.messageText)
                    .setNegativeButton(ad.cancellationDialog.exitText, exitClickListener)
                    .setPositiveButton(ad.cancellationDialog.continueText, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(@NonNull DialogInterface dialog, int which) {
                            resumeVideo();
                        }
                    })
                    .setCancelable(true)
                    .create();

            // Cancelling by back or by tapping outside runs neither button listener. The video
            // then stays in whatever state it was in when the dialog opened.
            cancellationDialog.setCanceledOnTouchOutside(true);
            // The dialog is not shown while the activity is finishing. Showing a dialog on a
            // finishing activity can fail because its window is going away.
            if (!activity.isFinishing()) {
                cancellationDialog.show();
            }

            exitClickListener.clearOnDetach(cancellationDialog);
        }
    }

    /**
     * Shows an alert dialog that gives the user one option to exit. Only use case is for network
     * error.
     */
    private void showNetworkErrorDialog() {
        Utils.assertRunningOnMainThread();

        // The dialog text comes from Utils, and the button label is the fixed text "Ok".
        String msg = Utils.getActivityNetworkErrorMsg(activity);

        final DetachableClickListener exitClickListener = DetachableClickListener.wrap(new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(@NonNull DialogInterface dialog, int which) {
                if (networkErrorDialog != null && networkErrorDialog.isShowing()) {
                    dialog.dismiss();
                }
                closeViewController();
            }
        });

        // Each call builds a new dialog and replaces the field, so onResume re-showing it produces
        // a fresh instance. A non-null field also keeps resumeVideo from restarting playback.
        networkErrorDialog = new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setNegativeButton("Ok", exitClickListener)
                .setCancelable(false)
                .create();

        // Not cancelable and not closed by an outside tap, so pressing Ok, which closes the offer,
        // is the only way out.
        networkErrorDialog.setCanceledOnTouchOutside(false);
        if (!activity.isFinishing()) {
            networkErrorDialog.show();
        }

        exitClickListener.clearOnDetach(networkErrorDialog);
    }

    /**
     * Removes the update and poll runnable callbacks and sets callbacksStarted to false.
     */
    final void cancelPendingCallbacks() {
        Utils.assertRunningOnMainThread();
        // Each runnable reposts itself, so removing both pending posts ends both chains. Resetting
        // the flag lets resumeVideo or onPrepared start them again.
        if (callbacksStarted) {
            callbacksStarted = false;
            handler.removeCallbacks(updateRunnable);
            handler.removeCallbacks(pollRunnable);
        }


    }

    @Override
    final void setupViews() {

        // Base setup runs first because container and fillLayoutParams are used below.
        super.setupViews();

        Utils.assertRunningOnMainThread();
        webView = new WebView(activity);
        webView.setTag(WebView.class.getSimpleName());
        // A fixed public id lets other code find the primary WebView by id.
        webView.setId(DRARATIX_PRIMARY_WEBVIEW);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // Configure WebChromeClient
        webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
        // Popups from the end card are allowed, and the chrome client built with this controller
        // handles the new windows.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setBackgroundColor(Color.BLACK);
        webChromeClient = new DraraTixWebChromeClient(null, null, this);
        webView.setWebChromeClient(webChromeClient);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public final void onPageFinished(@NonNull WebView webview, @NonNull String url) {
                DraraTixLog.d("Base Vast View Controller onPageFinished " + url);
            }

        });

        Utils.assertRunningOnMainThread();
        OfferJSInterface offerJSInterface = new OfferJSInterface();
        // Only onOfferCompleted has an effect. It sets payoutComplete whatever its success flag,
        // and that lets back close the offer and stops updateLayout from rebuilding the controls.
        offerJSInterface.setOnJSEventListener(new OfferJSInterface.OnJSEventListener() {

            @Override
            public final void onUserInfoSet() {
            }

            @Override
            public final void onConversionTracking() {
            }

            @Override
            public final void onPageFinish(final boolean emptyState) {
            }

            @Override
            public final void onSharingTracking() {
            }

            @Override
            public final void onLoginTracking() {
            }

            @Override
            public final void onShowConnectionError() {
            }

            @Override
            public final void onOfferCompleted(final boolean success, @Nullable final List<String> urls) {
                payoutComplete = true;
            }

        });
        // Pages loaded in webView reach the listener above through this JavaScript object name.
        webView.addJavascriptInterface(offerJSInterface, "AndroidOfferViewerJavascriptInterface");
        Utils.assertRunningOnMainThread();
        // The WebView is added hidden and made visible only when the thank-you or recovery page is
        // loaded.
        this.container.addView(webView, fillLayoutParams);
        webView.setVisibility(View.GONE);

        // After re-creation the video is never replayed. With payout complete, the thank-you URL is
        // loaded in preference to the recovery URL. In every other case the offer closes.
        if (savedState != null) {
            // The keys match those written in saveState, so the end-card URLs and the viewing id
            // survive re-creation.
            payoutComplete = savedState.getBoolean("payout_complete");
            thankYouUrl = savedState.getString("thank_you_url");
            viewingId = savedState.getString("viewing_id");
            recoveryUrl = savedState.getString("recovery_url");
            if (payoutComplete) {
                webView.setVisibility(View.VISIBLE);
                if (thankYouUrl != null) {
                    webView.loadUrl(thankYouUrl);
                    return;
                } else if (recoveryUrl != null) {
                    webView.loadUrl(recoveryUrl);
                    return;
                } else {
                    String msg = "thank_you_url cannot be null, when payout is complete.";
                    DraraTixLog.e(msg);
                    // A completed payout with no page to show counts as an internal error, and the
                    // offer then falls through to closing.
                    clientErrorController.sendClientError(DraraTixErrorType.HYPRErrorTypeSDKInternalError, msg, 4);
                }
            }
           // Reached when payout was not complete and when no URL could be loaded. Both loading
           // branches return early.
           closeViewController();

        } else {
            if (ad != null) {
                showCloseButton = ad.showCloseButton;
                adId = ad.getId();

                // The application context is used for the audio service, so the manager is not
                // bound to this activity instance.
                audioManager = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

                Utils.assertRunningOnMainThread();
                audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public final void onAudioFocusChange(int focusChange) {
                        // All three kinds of loss pause, including a loss where ducking would be
                        // allowed. So a notification sound stops the video instead of playing over
                        // it.
                        if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                            pauseVideo();
                        } else if ((focusChange == AudioManager.AUDIOFOCUS_GAIN
                                || focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                                || focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                                && closableWebView == null && !finished) {
                            resumeVideo();
                        }
                    }
                };

                // The VAST data comes from the offer cache, looked up by the ad's id. A missing
                // entry sends the offer to the error branch at the end of this method.
                offerCacheEntity = (OfferCacheEntity) cacheController.getOfferCacheMap().get(ad.getId());
                if (offerCacheEntity != null) {
                    vastTracking = offerCacheEntity.vastVideoTracking;
                    skipOffset = offerCacheEntity.skipOffset;
                    videoDuration = offerCacheEntity.videoDuration;
                    clickThroughUrl = offerCacheEntity.clickThroughUrl;

                    // When no thank-you URL is known yet, it is fetched with the player request so
                    // that finishVideo has an end card to load.
                    if (thankYouUrl == null) {
                        final Ad ad = this.ad;
                        Utils.assertRunningOnMainThread();
                        catalogParams = DependencyHolder.INSTANCE.getPreloadedData().getParametersForCatalogFrameRequest(ad.getId(), catalogParams);

                        PlayerRequestTask task = new PlayerRequestTask(new PlayerRequestTask.IResponseHandler() {
                            @Override
                            public void handleResponse(boolean success, JSONObject parsedResponse) {
                                if (success) {
                                    // org.json's optString returns an empty string for a missing
                                    // key. A response without thank_you_url therefore leaves a
                                    // non-null, empty URL. viewing_id uses an explicit null
                                    // fallback instead.
                                    thankYouUrl = parsedResponse.optString("thank_you_url");
                                    setRecoveryUrl(parsedResponse.optString("recovery_url"));
                                    viewingId = parsedResponse.optString("viewing_id", null);
                                } else {
                                    Utils.assertRunningOnMainThread();
                                    // On failure the offer closes with a toast unless the activity
                                    // is already finishing.
                                    if (!activity.isFinishing()) {
                                        DraraTixViewUtilities.showProblemToast(activity, "There was a problem with the network call.");
                                        DraraTixLog.d("Error with call to catalog frame for vast");
                                        closeViewController();
                                    }
                                }
                            }
                        }, ad.catalogFrameUrl);
                        // The executor is static with one thread, so player requests from all
                        // instances run one at a time.
                        task.executeOnExecutor(playerRequestExecutor, catalogParams);

                    }

                    // Playback state is reset before the video loads. savedPosition of -1 marks
                    // that no pause has happened yet.
                    random = new Random();
                    callbacksStarted = false;
                    savedPosition = -1;
                    seekTarget = UNKNOWN_POSITION;

                    // The cache controller is asked to pause while it returns the file path.
                    // Completion, finishVideo, closeViewController and onDestroy each call
                    // resumeDiskIOExecutor.
                    cacheController.pauseAndRetrieveAssetFilePath(offerCacheEntity.assetKey, new CacheControllerIf.RetrieveAssetFileListener() {
                        @Override
                        public final void onResult(@Nullable String path) {
                            Utils.assertRunningOnMainThread();
                            // A missing file means the cache entry is wrong. The asset is marked
                            // incomplete and deleted so it can be fetched again, then the error is
                            // reported and the offer closes.
                            if (path == null) {
                                String msg = "Video does not exist, even though assetCacheEntity  is stating it is completed.";
                                DraraTixLog.e(msg);
                                cacheController.setAssetIncomplete(offerCacheEntity.assetKey);
                                cacheController.removeAssetFromDisk(offerCacheEntity.assetKey);
                                clientErrorController.sendClientError(DraraTixErrorType.HYPRErrorTypeVastPlayerError, msg, 4);
                                closeViewController();
                            } else {
                                videoPath = path;
                                // This callback uses videoView, which is created further down in
                                // this method. Setting the path starts preparation, and onPrepared
                                // then starts playback.
                                videoView.setVideoPath(videoPath);
                            }
                        }
                    }, activity);

                    Utils.assertRunningOnMainThread();

                    Utils.assertRunningOnMainThread();
                    videoView = new VideoView(activity.getApplicationContext());
                    videoView.setTag(VideoView.class.getSimpleName());
                    videoView.setId(850);
                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public final void onPrepared(MediaPlayer mediaPlayer) {

                            videoDuration = mediaPlayer.getDuration();
                            setAudioFocus(true);
                            videoView.start();
                            Utils.assertRunningOnMainThread();
                            // The same guard as in resumeVideo, so preparing after a resume never
                            // adds a second copy of each runnable chain.
                            if (!callbacksStarted) {
                                callbacksStarted = true;
                                updateRunnable.run();
                                pollRunnable.run();
                            }
                            // The controls appear at the start of playback. Later taps toggle them
                            // and resumes hide them.
                            videoController.setVisibility(View.VISIBLE);
                            if (clickThroughUrl != null) {
                                learnMoreController.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public final void onCompletion(MediaPlayer mediaPlayer) {
                            // The disk executor is resumed as soon as playback ends, before
                            // finishVideo, which resumes it again.
                            cacheController.resumeDiskIOExecutor();
                            finishVideo(true);
                        }
                    });

                    Utils.assertRunningOnMainThread();
                    container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Taps toggle the controls only while the video is on screen and not
                            // skipped, so taps on the end card do nothing here.
                            if (videoView != null && videoView.isShown() && !skipped) {
                                toggleVideoControls();
                            }
                        }
                    });


                    videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                            // The error path stops the countdowns, deletes the cached asset so it
                            // can be fetched again, reports both error codes and closes.
                            cancelPendingCallbacks();
                            String msg = "Vast player error: Vast Player cannot play video, played with error code " + what + ", " + extra + ".";
                            DraraTixLog.e(msg);
                            cacheController.setAssetIncomplete(offerCacheEntity.assetKey);
                            cacheController.removeAssetFromDisk(offerCacheEntity.assetKey);
                            clientErrorController.sendClientError(DraraTixErrorType.HYPRErrorTypeVastPlayerError, msg, 4);
                            closeViewController();

                            // Returning true tells MediaPlayer the error was handled, so the
                            // completion listener is not called afterwards and finishVideo does
                            // not run.
                            return true;
                        }
                    });


                    videoView.requestFocus();

                    Utils.assertRunningOnMainThread();
                    // showCloseButton comes from the ad and decides both whether the close button
                    // exists and whether back can open the cancellation dialog.
                    videoController = new DraraTixVideoController(activity.getApplicationContext(), showCloseButton);

                    if (showCloseButton) {
                        // The video is paused before the dialog opens, so Continue can resume from
                        // the saved position.
                        videoController.setCloseButtonOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                pauseVideo();
                                DraraTixLog.d("Vast video close button tapped");
                                showCancellationDialog();
                            }
                        });
                    }

                    // Kept hidden until onPrepared, so no countdown appears before the video
                    // starts.
                    videoController.setVisibility(View.INVISIBLE);

                    Utils.assertRunningOnMainThread();
                    container.addView(videoController, DraraTixVideoController.getVideoControllerLayout(activity));
                    // The skip controller is always created because other methods change its
                    // visibility without null checks. It is added to the container only when the
                    // offer is skippable.
                    skipController = new DraraTixSkipController(activity, skipOffset);

                    if (skipOffset != 0 && skipOffset < videoDuration) {
                        skipController.setOnSkipOffsetReachedListener(new DraraTixSkipController.OnSkipOffsetReachedListener() {
                            @Override
                            public final void onSkipOffsetReached() {
                            }
                        });

                        // A skip sends the skip URLs and sets skipped, which blocks resume, toggle
                        // and Learn More. finishVideo(false) then shows the end card without
                        // completion tracking.
                        skipController.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                if (vastTracking != null) {
                                    trackUrls(vastTracking.skips);
                                }
                                skipped = true;
                                finishVideo(false);
                            }
                        });
                        Utils.assertRunningOnMainThread();
                        container.addView(skipController, buildSkipLayoutParams());
                    }

                    // Always created, because finishVideo, resumeVideo and updateLayout use it
                    // without null checks. It is added to the layout only when there is a
                    // click-through URL.
                    learnMoreController = new DraraTixLearnMoreController(activity);

                    if (clickThroughUrl != null) {
                        learnMoreController.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                // Ignored after a skip. Otherwise the controls are hidden and the
                                // video paused before the click-through opens.
                                if (!skipped) {
                                    learnMoreController.setVisibility(View.INVISIBLE);
                                    videoController.setVisibility(View.INVISIBLE);
                                    skipController.forceVisibility(View.INVISIBLE);
                                    pauseVideo();

                                    // Check if the url can be opened by an external application.
                                    String scheme = Uri.parse(clickThroughUrl).getScheme();
                                    // An external app is tried first. The in-ad closable WebView
                                    // is used only if that fails and the scheme is one the browser
                                    // view supports.
                                    final boolean openUrlInNewActivity = Utils.openUrlInNewActivity(activity, clickThroughUrl, DraraTixVastViewController.this);

                                    if (!openUrlInNewActivity && Utils.isSupportedUriForBrowserActivity(scheme)) {
                                        addNewClosableWebView();
                                        closableWebView.loadUrl(clickThroughUrl);
                                    }

                                    // A missing viewing id is only logged. The sharing event is
                                    // still sent, with the null id.
                                    if (viewingId == null) {
                                        String msg = "The Viewing ID was never received before the user tapped the Learn More button";
                                        DraraTixLog.e(msg);
                                    }
                                    eventController.sendSharingTracking(viewingId);
                                    if (vastTracking != null) {
                                        trackUrls(vastTracking.clicks);
                                    }
                                }
                            }
                        });
                        Utils.assertRunningOnMainThread();
                        container.addView(learnMoreController, buildLearnMoreLayoutParams());
                        learnMoreController.setVisibility(View.VISIBLE);
                    }

                    videoView.bringToFront();
                    videoController.bringToFront();
                    skipController.bringToFront();
                    learnMoreController.bringToFront();

                    // Creative-view and impression URLs are sent once as soon as the views are
                    // built, before the video has prepared.
                    if (!impressionSent && vastTracking != null) {
                        impressionSent = true;
                        trackUrls(vastTracking.creativeViews);
                        trackUrls(vastTracking.impressionTracker);
                    }

                    Utils.assertRunningOnMainThread();
                    // onPrepared and resumeVideo run these runnables, so both are assigned before
                    // the video view joins the container.
                    updateRunnable = createUpdateRunnable();
                    Utils.assertRunningOnMainThread();
                    pollRunnable = createPollRunnable();
                    Utils.assertRunningOnMainThread();
                    // Index 0 places the video view first among the container's children, so it is
                    // drawn beneath the controls and the WebView.
                    container.addView(videoView, 0, fillLayoutParams);

                } else {
                    // There is no cache entry for this ad, so there is no video or tracking data
                    // to play.
                    String msg = "Ad state is not valid. The operation could not be completed.";
                    DraraTixLog.e(msg);
                    clientErrorController.sendClientError(DraraTixErrorType.HYPRErrorTypeVastPlayerError, msg, 4);
                    closeViewController();
                }

            } else {
                String msg = "Ad is null. The operation could not be completed. VAST Asset Removed before Ad presented.";
                DraraTixLog.e(msg);
                clientErrorController.sendClientError(DraraTixErrorType.HYPRErrorTypeSDKInternalError, msg, 4);
                closeViewController();
            }
        }
    }

    @Override
    final void saveState(@NonNull Bundle state) {

        // Only these four values are saved, and setupViews reads them back under the same keys.
        // Playback position and tracking flags are not kept.
        state.putBoolean("payout_complete", payoutComplete);
        state.putString("thank_you_url", thankYouUrl);
        state.putString("recovery_url", recoveryUrl);
        state.putString("viewing_id", viewingId);

    }

    final void sendTrackingUrl(@NonNull final String url) {
        // Invalid URLs are skipped without any log.
        if (Utils.isValidUrl(url)) {
            try {
                // The GET request is sent asynchronously. A failure is only logged, so tracking
                // never blocks playback or closing.
                HttpRequest
                        .createGet(url)
                        .enqueue(
                                new Callback() {
                                    @Override
                                    public final void onFailure(@NonNull Call call, @NonNull IOException e) {
                                        DraraTixLog.d("Failed to hit tracking endpoint: " + url);
                                    }

                                    @Override
                                    public final void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                                        if (response != null) {
                                            // Closing the response body releases the HTTP
                                            // connection. The body itself is never read.
                                            response.close();
                                        }
                                    }
                                });
            } catch (IllegalStateException e) {
                DraraTixLog.e("Error sending vast tracking for url " + url + " with error msg - " + e.getMessage());
            }
        }
    }

    final void finishVideo(boolean completed) {
        Utils.assertRunningOnMainThread();
        // Resumes the cache's disk executor, which was paused when the video path was requested in
        // setupViews.
        cacheController.resumeDiskIOExecutor();
        videoController.setVisibility(View.GONE);
        skipController.setVisibility(View.GONE);
        learnMoreController.setVisibility(View.GONE);
        // Any open closable WebView is removed with false, so the override here does not call
        // resumeVideo.
        removeNewClosableWebViewAndResumeOffer(false);

        setAudioFocus(false);
        cancelPendingCallbacks();
        // Completion URLs are sent only for natural completion. A skip passes false.
        if (completed && vastTracking != null) {
            trackUrls(vastTracking.completes);
        }
        Utils.assertRunningOnMainThread();
        // Any non-null URL counts, including an empty string from the player response. A null URL
        // means the player response has not supplied one.
        if (thankYouUrl != null) {
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(thankYouUrl);
            // Payout is marked complete 8 seconds after the end card starts loading, unless the
            // page has already reported completion through the JavaScript interface.
            handler.postDelayed(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Utils.assertRunningOnMainThread();
                                        if (!payoutComplete) {
                                            payoutComplete = true;
                                        }
                                    }
                                }
                    , 8000);

        } else if (!activity.isFinishing()) {
            // Without an end card the offer closes with a toast, unless the activity is already
            // finishing.
            DraraTixViewUtilities.showProblemToast(activity, "There was a problem with the network call.");
            DraraTixLog.d("Error with call to catalog frame for vast");
            closeViewController();
        }
        // The cancellation dialog is dismissed because the playback it offered to continue has
        // ended.
        if (cancellationDialog != null && cancellationDialog.isShowing()) {
            cancellationDialog.dismiss();
        }
        if (videoView != null && videoView.getVisibility() == View.VISIBLE) {
            videoView.setVisibility(View.GONE);
        }

    }


    @Override
    protected final void closeViewController() {
        Utils.assertRunningOnMainThread();
        // The finished flag lets close steps run only once. Later calls, and the audio-focus
        // resume path, do nothing.
        if (!finished) {
            if (cacheController != null) {
                cacheController.resumeDiskIOExecutor();
            }
            finished = true;
            if (webView != null) {
                // Loading a blank page stops whatever the end card was running.
                webView.loadUrl("about:blank");
            }

            if (vastTracking != null) {
                trackUrls(vastTracking.closes);
            }

            // The viewing id is put on the activity's intent so it is available after the
            // controller closes.
            activity.getIntent().putExtra("draratix_viewing_id_key", viewingId);
            super.closeViewController();
        }
    }

    @Override
    final void onBackPressed() {
        // WebChromeClient will be the one that handles onBackPressed if we can
        if (!webChromeClient.onHandleBackPressed()) {
            if (closableWebView != null && closableWebView.getVisibility() == View.VISIBLE) {
                closableWebView.popWebViewFromBackStack(this);
            } else {
                // Once payout is complete or the base class has marked the offer closed, back
                // closes the offer.
                if (payoutComplete || closed) {
                    closeViewController();
                } else if (showCloseButton) {
                    if (cancellationDialog != null && cancellationDialog.isShowing()) {
                        cancellationDialog.dismiss();
                    } else {
                        showCancellationDialog();
                    }
                }
            }
        }
    }

    @Override
    @NonNull
    final ViewGroup getContainer() {
        Utils.assertRunningOnMainThread();
        return container;

    }

    @Override
    final void onStop() {
        // The flag remembers that the error dialog was open, so onResume can show it again after
        // it is dismissed here.
        if (networkErrorDialog != null && networkErrorDialog.isShowing()) {
            dialogWasShowing = true;
            networkErrorDialog.dismiss();
        }
        super.onStop();
    }

    @Override
    final void onDestroy() {

        if (this.cacheController != null) {
            // Resumes the cache's disk executor in case the activity is destroyed while the video
            // is still playing.
            this.cacheController.resumeDiskIOExecutor();
        }

        setAudioFocus(false);

        if (videoView != null) {
            // Playback stops and the reference is cleared so that later callbacks see a null
            // videoView.
            videoView.stopPlayback();
            videoView = null;
        }

        if (webView != null) {
            // The WebView is removed from the container before destroy, since a WebView that still
            // has a parent should not be destroyed.
            if (webView.getParent() != null) {
                Utils.assertRunningOnMainThread();
                container.removeView(webView);
            }
            webView.destroy();
            webView = null;
        }

        if (cancellationDialog != null && cancellationDialog.isShowing()) {
            cancellationDialog.dismiss();
        }

        if (networkErrorDialog != null && networkErrorDialog.isShowing()) {
            networkErrorDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    final void updateLayout() {
        // The layout is rebuilt only before payout, because after payout the controls are gone.
        // Rebuilding recomputes the orientation-dependent margins.
        if (!payoutComplete) {
            // This is to rebuild and update the layouts for orientations changes
            learnMoreController.setLayoutParams(buildLearnMoreLayoutParams());
            skipController.setLayoutParams(buildSkipLayoutParams());
            videoController.setLayoutParams(DraraTixVideoController.getVideoControllerLayout(activity));
        }

    }

    protected final void onNetworkError() {
        Utils.assertRunningOnMainThread();
        if (!activity.isFinishing()) {
            // The end card is blanked and playback stopped. The error dialog keeps resumeVideo
            // from restarting the video afterwards.
            if (webView != null) {
                webView.loadUrl("about:blank");
            }
            if (videoView != null && videoView.isPlaying()) {
                videoView.stopPlayback();
            }
            showNetworkErrorDialog();
        }
    }

    @Override
    void onPause() {
        // The video is paused first so that its position is saved before the WebView pauses.
        pauseVideo();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
        if (networkErrorDialog != null) {
            // The dialog is shown again if it is still on screen or was dismissed in onStop, which
            // builds a new dialog instance.
            if (networkErrorDialog.isShowing() || dialogWasShowing) {
                showNetworkErrorDialog();
                dialogWasShowing = false;
            }
        }
        // Only resume the video when no closable WebView is showing.
        if (closableWebView == null) {
            // resumeVideo still checks its own conditions, so this does nothing after a skip or
            // while an error dialog exists.
            resumeVideo();
        }
    }

    @Override
    public void removeNewClosableWebViewAndResumeOffer(boolean resumeOffer) {
        DraraTixLog.d("Removing WebView with closable nav bar.");
        super.removeNewClosableWebViewAndResumeOffer(resumeOffer);
        // The video resumes only when the caller asks. finishVideo passes false so the end card is
        // not covered.
        if (resumeOffer) {
            resumeVideo();
        }
    }

}
