/*
 * Offerwall adapter that shows TapResearch survey walls for one placement read from app metadata,
 * relying on CommonTapResearch for SDK setup and reward delivery. After initializeSdkImpl
 * registers the reward listener, fetchPlacement loads the placement and retries on a 6-second
 * delay after failures, up to six times in a row. m_isReady and m_isStateKnown mark the loaded and
 * in-flight states. showOfferwall opens the wall. When the wall closes, a reward that has already
 * arrived is granted at once; otherwise a touch-blocking overlay waits up to 14 seconds for the
 * reward callback. Every completion path ends in onOfferwallCompleted and a new fetch.
 */
package com.sysafen.thirdparty.offerwall;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import co.enhance.core.DataConsent;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.OfferwallSdk;
import com.sysafen.thirdparty.common.CommonTapResearch;
import com.tapr.sdk.RewardListener;
import com.tapr.sdk.TRPlacement;
import com.tapr.sdk.TRReward;
import com.tapr.sdk.TapResearch;

import java.util.Timer;
import java.util.TimerTask;

public class OfferwallTapResearch extends OfferwallSdk
{
	/* Lifecycle */
	boolean m_isInitialized;
	boolean m_isConfigured;
	boolean m_isReady;
	/**
	 * False while an initPlacement request or a delayed retry is pending. It starts true so the
	 * first fetch can proceed, and every outcome of onPlacementReady sets it back to true.
	 */
	private boolean m_isStateKnown = true;
	private String placementIdentifier;
	private TRPlacement mPlacement;

	@Override
	protected void initializeSdkImpl() {
		this.placementIdentifier = OfferwallSdk.getStringMetadata("co.enhance.offerwall.placement_identifier");

		// Requires the shared TapResearch wrapper to be configured first; without it the adapter
		// stays unconfigured and every fetch or show is refused.
		if ( this.placementIdentifier == null || CommonTapResearch.getInstance() == null || ! CommonTapResearch.getInstance().isConfigured() || ! OfferwallSdk.getBooleanMetadata("co.enhance.offerwall.enabled")  ) {
			logDebug( "not configured" );
			return;
		}

		try {
			// Trimmed because reward callbacks are matched against this exact string with equals.
			this.placementIdentifier = this.placementIdentifier.trim();
			CommonTapResearch.getInstance().setOfferwallAdTapResearchRewardListener(this.tapResearchRewardListener);

			logDebug( "configured" );
			m_isConfigured = true;

			fetchPlacement();

		} catch (Exception exception) {
			logDebug("exception configuring TapResearch: " + exception.toString());
			exception.printStackTrace();
		} catch (Error error) {
			logDebug("error configuring TapResearch: " + error.toString());
			error.printStackTrace();
		}
	}

	/**
	 * Counts delayed retries only. A successful load resets the count, so at most six retries
	 * are scheduled in a row.
	 */
	private int maxLoadAttempts = 6;
	private int currentLoadAttempts = 0;
	private Handler handler = new Handler(Looper.getMainLooper());
	private void fetchPlacement(long millis) {
		// Trace: each failed load adds one. After six failures in a row currentLoadAttempts is 6,
		// so the seventh call finds 7 > 6 and schedules nothing more.
		if (currentLoadAttempts + 1 > maxLoadAttempts) {
			logDebug("[Offerwall] Max load attempts reached.");
			return;
		}
		// Counted before the in-progress check, so a retry skipped because a load is pending still
		// uses up one attempt.
		currentLoadAttempts++;

		if (!m_isStateKnown) {
			logDebug("[Offerwall] loading in progress...");
			return;
		}
		// Marks a load as pending for the whole delay, so ordinary fetches during the wait are
		// refused.
		m_isStateKnown = false;

		final java.util.Timer timer = new java.util.Timer();
		timer.schedule(new java.util.TimerTask() {
			@Override
			public void run() {
				// One-shot timer: it is cancelled on firing so its thread ends.
				timer.cancel();
				Activity activity = Enhance.getForegroundActivity();
				if (activity != null) {
					// The fetch itself runs on the UI thread and passes true to get past the
					// pending flag that this method set itself.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							fetchPlacement(true);
						}
					});
				} else {
					// With no activity to post to, the pending flag is cleared but no retry is
					// scheduled, so the retry chain ends here.
					m_isStateKnown = true;
				}
			}
		}, millis);
	}

	private void fetchPlacement() {
		fetchPlacement(false);
	}
	private void fetchPlacement(boolean fetchOnPurpose) {
		if (!m_isConfigured) {
			logDebug("[Offerwall] TapResearch must be initialized before fetching ad.");
			return;
		}
		// A loaded placement is kept until showOfferwall clears m_isReady, so repeated fetches do
		// not replace it.
		if (m_isReady) {
			logDebug("[Offerwall] already loaded");
			return;
		}
		if (!fetchOnPurpose && !m_isStateKnown) {
			logDebug("[Offerwall] loading in progress...");
			return;
		}
		m_isStateKnown = false;

		TapResearch.getInstance().initPlacement(this.placementIdentifier, new com.tapr.sdk.PlacementListener() {
			@Override
			public void onPlacementReady(TRPlacement placement) {
				// A null placement, a placement code of -1 or no available survey wall each count
				// as a failed load and trigger the delayed retry.
				if ( placement == null || placement.getPlacementCode() == -1 || ! placement.isSurveyWallAvailable() ) {
					logDebug( "onSurveyNotAvailable" );
					m_isReady = false;
					m_isStateKnown = true;
					onOfferwallUnavailable();

					// m_isStateKnown was just set back to true, so the retry's pending check lets
					// it through.
					fetchPlacement(6000L);
					return;
				}
				logDebug("onSurveyAvailable");
				// A success resets the retry budget, so a later run of failures gets six fresh
				// retries.
				currentLoadAttempts = 0;
				mPlacement = placement;
				m_isReady = true;
				m_isStateKnown = true;
				onOfferwallReady();
			}
		});
	}


	@Override
	public boolean requiresDataConsent() {
		return CommonTapResearch.getInstance().requiresDataConsent();
	}

	@Override
	public boolean autoConfirmDataConsentOptIn() {
		return CommonTapResearch.getInstance().autoConfirmDataConsentOptIn();
	}

	/* Data Consent */
	@Override
	protected void onDataConsentStatusChange(DataConsent.Status oldConsentStatus, DataConsent.Status newConsentStatus)
	{
	}

	@Override
	public DataConsent.Type getRecommendedDataConsentType() {
		return CommonTapResearch.getInstance().getRecommendedDataConsentType();
	}

	/* Rewards */

	private int m_tmpRewardAmount;
	private boolean m_tmpRewardGranted;

	/**
	 * Clears the flag and the amount after dispatching, so a second call pays nothing. Amounts of
	 * zero or less are dropped without dispatch.
	 */
	private void applyReward() {
		m_tmpRewardGranted = false;
		if ( m_tmpRewardAmount > 0 ) {
			Enhance.dispatchCurrentyGrantedEventToApp(m_tmpRewardAmount);
		}
		m_tmpRewardAmount = 0;
	}

	private RewardListener tapResearchRewardListener = new RewardListener() {
		@Override
		public void onDidReceiveReward(TRReward trReward) {
			String placementIdentifier = trReward.getPlacementIdentifier();
			// Rewards for other placements on the TapResearch instance are ignored.
			if (! OfferwallTapResearch.this.placementIdentifier.equals(placementIdentifier)) {
				return;
			}
			logDebug("onDidReceiveReward [placementIdentifier: " + placementIdentifier + "]");
			m_tmpRewardAmount = ((TRReward) trReward).getRewardAmount();

			// if already closed
			if (m_timer != null) {
				// m_timer is non-null only while the overlay shown after dismissal is waiting, so
				// this reward cuts the 14-second wait short. Cancelling keeps the timeout from
				// completing the offerwall a second time.
				m_timer.cancel();
				m_timer = null;

				// give reward directly
				OfferwallTapResearch.this.applyReward();
				OfferwallTapResearch.this.removePreloader();
				OfferwallTapResearch.this.onOfferwallCompleted();
				OfferwallTapResearch.this.fetchPlacement();
			}
			else {
				// apply the reward when the survey wall closes
				m_tmpRewardGranted = true;
			}
		}
	};

	/* User Interface */

	private LinearLayout preloaderContainer;
	private ProgressBar preloader;
	private java.util.Timer m_timer;

	private void addPreloader() {
		Activity activity = Enhance.getForegroundActivity();
		if ( activity != null ) {
			try {

				preloaderContainer = new LinearLayout( activity );
				LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
				preloaderContainer.setGravity(Gravity.CENTER);
				// Semi-transparent black overlay. The empty click listener makes the container
				// consume taps, so the content underneath cannot be used while waiting.
				preloaderContainer.setBackgroundColor(Color.parseColor("#aa000000"));
				preloaderContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Block all touches.
					}
				});
				preloader = new ProgressBar( activity );
				preloaderContainer.addView( preloader );
				// Added at full size on top of the activity's existing content.
				activity.addContentView(preloaderContainer, linearLayoutParams);
				
			}
			catch ( Exception exception ) {
				logError("exception in TapResearch", exception);
			}
			catch ( Error exception ) {
				logError("error in TapResearch", exception);
			}
			
			
		}
		
	}
	private void removePreloader() {
		try {
			// Does nothing when no overlay is shown, so both the timeout path and the reward path
			// can call it.
			if ( preloaderContainer != null ) {
				ViewGroup parent = (ViewGroup)preloaderContainer.getParent();
				parent.removeView( preloaderContainer );
				preloaderContainer = null;
				preloader = null;
			}
		}
		catch ( Exception exception ) { logError( "exception in TapResearch: " + exception.toString(), exception ); }
		catch ( Error error ) { logError( "error in TapResearch: " + error.toString(), error ); }
		
	}


	/* Visibility */

	@Override
	public void forceHide() {
		// Not implemented.
	}

	@Override
	public boolean showOfferwall() {
		return this.showOfferwall(null);
	}

	@Override
	public boolean showOfferwall( String placement ) {
		// Requires a loaded placement whose survey wall is still available; if any condition
		// fails, the offerwall is reported as unavailable.
		if ( m_isConfigured && m_isReady && this.mPlacement != null && this.mPlacement.isSurveyWallAvailable()) {
			try {
				logDebug( "show" );
				// Cleared before showing so the fetchPlacement() that runs after the wall closes
				// is not rejected as already loaded.
				m_isReady = false;
				// Show ad
				this.onOfferwallShowing();
				this.mPlacement.showSurveyWall(new com.tapr.sdk.SurveyListener() {
					@Override
					public void onSurveyWallOpened() {
						logDebug("onSurveyWallOpened");
					}

					@Override
					public void onSurveyWallDismissed() {
						logDebug("onSurveyWallDismissed");

						// If reward is ready, apply it directly
						if (m_tmpRewardGranted) {
							OfferwallTapResearch.this.applyReward();
							OfferwallTapResearch.this.onOfferwallCompleted();
							OfferwallTapResearch.this.fetchPlacement();
						}
						// Else show loader screen, progress bar while reward is loading
						else {
							// No reward yet: block the screen and wait for onDidReceiveReward,
							// which checks m_timer to finish early.
							OfferwallTapResearch.this.addPreloader();

							// Set timer for 14 seconds before the screen is unblocked and user can continue
							final Timer timer = new Timer();
							m_timer = timer;
							m_timer.schedule(new TimerTask() {
								@Override
								public void run() {
									timer.cancel();
									// Timer callbacks run on a background thread, so the UI work
									// is posted to the main-looper handler.
									handler.post(new Runnable() {
										public void run() {
											// Timeout path: it completes without a reward. A
											// reward that arrives afterwards finds m_timer null,
											// so it only sets m_tmpRewardGranted and is paid at
											// the next dismissal.
											m_timer = null;
											OfferwallTapResearch.this.removePreloader();
											OfferwallTapResearch.this.onOfferwallCompleted();
											OfferwallTapResearch.this.fetchPlacement();
										}
									});
								}
							}, 14000);
						}

					}
				});

				return true;

			} catch (Exception exception ) {
				logError("exception showing OfferToro ad: " + exception.toString(), exception);
				this.onOfferwallUnavailable();
				return false;
			} catch (Error error) {
				logError("error showing OfferToro ad: " + error.toString(), error);
				this.onOfferwallUnavailable();
				return false;
			}


		}
		else {
			logDebug( "not configured" );
			this.onOfferwallUnavailable();
			return false;
		}
	}
	
	@Override
	public void activityOnResume(Activity activity) {
		super.activityOnResume(activity);
	}

	/* Getters */
	
	public String getSdkId() {
		return "tapresearch";
	}
	
	public String getSdkName() {
		return "TapResearch";
	}
	
	public String getSdkVersion() {
		return "2.0.15";
	}

}
