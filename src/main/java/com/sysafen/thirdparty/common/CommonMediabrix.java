/*
 * Connects the host's CommonSdk contract to the MediabrixAPI ad SDK, with one interstitial
 * placement and two rewarded placements named success and helper. The constructor reads the
 * placement ids from app metadata and starts the SDK once. Load requests made before the SDK's
 * onStarted callback are stored as pending flags and run from onStarted. Each SDK callback matches
 * its placement name against the three current target strings and posts listener calls through the
 * Handler stored when that listener was set. Per-placement "reported" flags are reset when a load
 * or show begins, so each load result, dismissal and reward reaches the listener at most once per
 * cycle.
 */
package com.sysafen.thirdparty.common;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.CommonSdk;
import com.mediabrix.android.api.IAdEventsListener;
import com.mediabrix.android.api.MediabrixAPI;

import fgl.android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Set;

/**
 * Only the first instance built becomes m_instance and is set up. Any later instance keeps default
 * fields, so its isConfigured() returns false.
 */
public class CommonMediabrix extends CommonSdk implements IAdEventsListener
{
	// member data
	static CommonMediabrix m_instance;

	/**
	 * Set only after initialize returns without throwing in the constructor. It gates every load
	 * request and the resume call to the SDK.
	 */
	boolean m_configured;

	/**
	 * Set when a load is issued and cleared on ready, unavailable or a failed load. While any of
	 * these is true, activityOnPause leaves the SDK running so the fetch can finish.
	 */
	boolean m_fetchingSuccessAd;
	boolean m_fetchingHelperAd;
	boolean m_fetchingInterstitialAd;

	/**
	 * Toggled by resume and pause so that the SDK's onResume and onPause calls alternate instead
	 * of repeating.
	 */
	boolean m_serviceRunning;
	/**
	 * Set by the SDK's onStarted callback. Until then, load requests are deferred and
	 * activityOnPause does nothing.
	 */
	boolean m_serviceStarted;
	/**
	 * Decremented on each destroy and kept from going below zero. It is only used for logging.
	 */
	int m_activityCount;

	/**
	 * The last activity handed to the SDK on resume. A different activity on the next resume makes
	 * the SDK initialize again with that activity.
	 */
	Activity currentResumeActivity;

	/**
	 * Records load requests that arrived before onStarted. onStarted consumes each one exactly
	 * once.
	 */
	boolean m_successLoadPending;
	boolean m_helperLoadPending;
	boolean m_interstitialLoadPending;

	/**
	 * These start empty, so a device that is rejected or not configured fails the load methods'
	 * empty checks. The ad targets are copied straight from metadata and may become null, which is
	 * why later code checks for null.
	 */
	String BASE_URL = "";
	String APP_ID = "";
	String AD_TARGET_FLEX = "";
	String AD_TARGET_VIEWS = "";
	String AD_TARGET_REWARD = "";

	/**
	 * Returns the first instance constructed, or null if none has been built yet.
	 */
	public static CommonMediabrix getInstance()
	{
		return m_instance;
	}

	public CommonMediabrix()
	{
		// Guards the whole setup, so metadata reading and SDK initialization happen only for the
		// first instance.
		if (m_instance == null)
		{
			m_instance = this;
			boolean configured;

			String baseUrlValue = Enhance.getStringMetadata("fgl.mediabrix.base_url");
			String appIdValue = Enhance.getStringMetadata("fgl.mediabrix.app_id");
			String adTargetFlexValue = Enhance.getStringMetadata("fgl.mediabrix.ad_target_flex");
			String adTargetViewsValue = Enhance.getStringMetadata("fgl.mediabrix.ad_target_views");
			String adTargetRewardValue = Enhance.getStringMetadata("fgl.mediabrix.ad_target_reward");

			// Only the base URL and app id are required. Missing ad targets leave the matching
			// load method reporting "unavailable".
			if ((baseUrlValue != null) && (appIdValue != null)) {
				configured = true;
			} else {
				configured = false;
			}

			if (configured) {
				boolean reject = false;

				// Any exception thrown while reading the device fields is swallowed and leaves
				// reject false, so the SDK is still initialized.
				try {
					// reject specific Amazon models
					if (Build.MANUFACTURER.equals("Amazon")) {
						// disallow on these models:
						String model = Build.MODEL;
						// Model names are compared by exact, case-sensitive match, and only for
						// this manufacturer. Every other device is allowed.
						if (model.equals("Kindle Fire") || model.equals("KFOT") || model.equals("KFTT") || model.equals("KFJWA") || model.equals("KFJWI")) {
							reject = true;
						}
						if (reject) {
							logDebug("Disallow Mediabrix on kindle model: '" + model + "'");
						} else {
							logDebug("Allow Mediabrix on kindle model: '" + model + "'");
						}
					}
				} catch (Exception e) {
				}

				// A rejected device keeps the empty strings and m_configured stays false, so every
				// later load call reports the ad as unavailable straight away.
				if (!reject) {
					BASE_URL = baseUrlValue;
					APP_ID = appIdValue;
					AD_TARGET_FLEX = adTargetFlexValue;
					AD_TARGET_VIEWS = adTargetViewsValue;
					AD_TARGET_REWARD = adTargetRewardValue;

					try {
						// Uses the current foreground activity. If this throws, m_configured stays
						// false and the adapter stays inert.
						MediabrixAPI.getInstance().initialize(Enhance.getForegroundActivity(), BASE_URL, APP_ID, this);
						logDebug("initialized");
						m_configured = true;
					} catch (Exception e) {
						// Errors are caught as well as exceptions, so an SDK initialization
						// failure cannot crash the host.
						logError("exception in MediabrixAPI.getInstance().initialize: " + e.toString(), e);
					} catch (Error e) {
						logError("error in MediabrixAPI.getInstance().initialize: " + e.toString(), e);
					}
				}
			} else {
				logDebug("not configured");
			}
		}
	}

	@Override
	public boolean isConfigured()
	{
		return m_configured;
	}

	/**
	 * No setup is needed at creation. SDK initialization happens in the constructor and on resume.
	 */
	@Override
	public void activityOnCreate(Activity activity, @Nullable Bundle savedInstanceState)
	{
	}

	@Override
	public void activityOnResume(Activity activity)
	{
		logDebug("onResume");

		// Skipped when not configured or when already running, so repeated resumes without a pause
		// do not call the SDK twice.
		if ((m_configured) && (!m_serviceRunning)) {
			m_serviceRunning = true;
			logDebug("onResume: do resume");

			try {
				MediabrixAPI.getInstance().onResume(activity);

				// currentResumeActivity starts as null, so the first resume always initializes
				// again. For example, the constructor initializes with activity A, then resume(A)
				// finds null != A and initializes with A again. A later resume(A) skips this step.
				if (currentResumeActivity != activity) {
					currentResumeActivity = activity;
					MediabrixAPI.getInstance().initialize(activity, BASE_URL, APP_ID, this);
				}


			} catch (Exception e) {
				logError("exception in MediabrixAPI.getInstance().onResume: " + e.toString(), e);
			} catch (Error e) {
				logError("error in MediabrixAPI.getInstance().onResume: " + e.toString(), e);
			}
		}
	}

	@Override
	public void activityOnPause(Activity activity)
	{
		logDebug("onPause");

		// Pausing requires the SDK to have started. Before onStarted, the running flag stays set
		// and the next resume is skipped.
		if ((m_serviceRunning) && (m_serviceStarted)) {
			// While any fetch is in flight the SDK is not paused. m_serviceRunning also stays
			// true, so the following resume does not call onResume again.
			if ((!m_fetchingSuccessAd) && (!m_fetchingHelperAd) && (!m_fetchingInterstitialAd)) {
				m_serviceRunning = false;
				logDebug("onPause: do pause");

				try {
					MediabrixAPI.getInstance().onPause(activity);
				} catch (Exception e) {
					logError("exception in MediabrixAPI.getInstance().onPause: " + e.toString(), e);
				} catch (Error e) {
					logError("error in MediabrixAPI.getInstance().onPause: " + e.toString(), e);
				}
			}
		}
	}

    @Override
    public void activityOnDestroy(Activity activity)
    {
		logDebug("onDestroy");

		// Counts down toward zero. The branch below only logs and releases nothing.
		if (m_activityCount > 0) {
			m_activityCount --;
		}

		logDebug("onDestroy: activity count is " + m_activityCount);
		if (m_activityCount <= 0) {
			if (m_configured) {
				logDebug("last activity destroyed, clean up");
			}
		}
    }

	/**
	 * The placement name is ignored. Pending loads are replayed in the fixed order success,
	 * helper, interstitial, and each flag is cleared before its fetch so it runs only once.
	 */
	@Override
	public void onStarted(String placementName)
	{
		logDebug("onServiceStarted()");
		m_serviceStarted = true;

		if (m_successLoadPending) {
			m_successLoadPending = false;
			logDebug("fetch pending success video now");
			doFetchSuccessVideo();
		}
		if (m_helperLoadPending) {
			m_helperLoadPending = false;
			logDebug("fetch pending helper video now");
			doFetchHelperVideo();
		}
		if (m_interstitialLoadPending) {
			m_interstitialLoadPending = false;
			logDebug("fetch pending interstitial video now");
			doFetchInterstitialVideo();
		}
	}

	/**
	 * With no foreground activity, nothing happens and the listener is not told. Otherwise the
	 * fetching flag is set at once, so a pause arriving before the UI-thread load runs is still
	 * blocked.
	 */
	void doFetchSuccessVideo()
	{
		final Activity m_activity = Enhance.getForegroundActivity();

		if (m_activity != null)
		{
			m_fetchingSuccessAd = true;

			if (m_rewardedAdListener != null) {
				if (m_rewardedHandler != null) {
					m_rewardedHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							m_rewardedAdListener.onAdLoading(CommonMediabrix.RewardedAdType.SUCCESS);
						}
					});
				}
			}

			// The SDK load call runs on the UI thread, while listener calls go through
			// m_rewardedHandler.
			m_activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// Resetting this just before the load lets onAdReady or onAdUnavailable
						// report the result of this load exactly once.
						m_successLoadResultReported = false;
						logDebug("[Rewarded] load success video (placement: " + AD_TARGET_REWARD + ")");
						MediabrixAPI.getInstance().load(m_activity, AD_TARGET_REWARD);
					} catch (Exception e) {
						logError("exception loading success video: " + e.toString(), e);
						// A thrown load clears the fetching flag and reports "unavailable"
						// directly. This does not check or set the reported flag.
						m_fetchingSuccessAd = false;
                        if (m_rewardedAdListener != null) {
                            if (m_rewardedHandler != null) {
                                m_rewardedHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        m_rewardedAdListener.onAdAvailabilityChanged(CommonMediabrix.RewardedAdType.SUCCESS, false);
                                    }
                                });
                            }
                        }
                    } catch (Error e) {
						logError("error loading success video: " + e.toString(), e);
						m_fetchingSuccessAd = false;
                        if (m_rewardedAdListener != null) {
                            if (m_rewardedHandler != null) {
                                m_rewardedHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        m_rewardedAdListener.onAdAvailabilityChanged(CommonMediabrix.RewardedAdType.SUCCESS, false);
                                    }
                                });
                            }
                        }
                    }
				}
			});
		}
	}

	/**
	 * Same flow as the success fetch, but for the helper placement (AD_TARGET_VIEWS) and the
	 * HELPER type.
	 */
	void doFetchHelperVideo()
	{
		final Activity m_activity = Enhance.getForegroundActivity();

		if (m_activity != null)
		{
			m_fetchingHelperAd = true;

			if (m_rewardedAdListener != null) {
				if (m_rewardedHandler != null) {
					m_rewardedHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							m_rewardedAdListener.onAdLoading(CommonMediabrix.RewardedAdType.HELPER);
						}
					});
				}
			}

			m_activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// Re-arms the one-time helper load report before asking the SDK to load.
						m_helperLoadResultReported = false;
						logDebug("[Rewarded] load helper video (placement: " + AD_TARGET_VIEWS + ")");
						MediabrixAPI.getInstance().load(m_activity, AD_TARGET_VIEWS);
					} catch (Exception e) {
						logError("exception loading helper video: " + e.toString(), e);
						m_fetchingHelperAd = false;
                        if (m_rewardedAdListener != null) {
                            if (m_rewardedHandler != null) {
                                m_rewardedHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        m_rewardedAdListener.onAdAvailabilityChanged(CommonMediabrix.RewardedAdType.HELPER, false);
                                    }
                                });
                            }
                        }
                    } catch (Error e) {
						logError("error loading helper video: " + e.toString(), e);
						m_fetchingHelperAd = false;
                        if (m_rewardedAdListener != null) {
                            if (m_rewardedHandler != null) {
                                m_rewardedHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        m_rewardedAdListener.onAdAvailabilityChanged(CommonMediabrix.RewardedAdType.HELPER, false);
                                    }
                                });
                            }
                        }
                    }
				}
			});
		}
	}

	/**
	 * Same flow as the rewarded fetches, except that nothing is posted before loading because
	 * InterstitialAdListener has no loading callback.
	 */
	void doFetchInterstitialVideo()
	{
		final Activity m_activity = Enhance.getForegroundActivity();

		if (m_activity != null)
		{
			m_fetchingInterstitialAd = true;

			m_activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// Re-arms the one-time interstitial load report for this load.
						m_interstitialLoadResultReported = false;
						logDebug("[Interstitial] load interstitial video (placement: " + AD_TARGET_FLEX + ")");
						MediabrixAPI.getInstance().load(m_activity, AD_TARGET_FLEX);
					} catch (Exception e) {
						logError("exception loading interstitial video: " + e.toString(), e);
						m_fetchingInterstitialAd = false;
                        if (m_interstitialAdListener != null) {
                            if (m_interstitialHandler != null) {
                                m_interstitialHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        m_interstitialAdListener.onAdAvailabilityChanged(false);
                                    }
                                });
                            }
                        }
                    } catch (Error e) {
						logError("error loading interstitial video: " + e.toString(), e);
						m_fetchingInterstitialAd = false;
                        if (m_interstitialAdListener != null) {
                            if (m_interstitialHandler != null) {
                                m_interstitialHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        m_interstitialAdListener.onAdAvailabilityChanged(false);
                                    }
                                });
                            }
                        }
                    }
				}
			});
		}
	}

	/**
	 * Only three keys act: rally_zone sets AD_TARGET_FLEX, helper_zone sets AD_TARGET_VIEWS and
	 * success_zone sets AD_TARGET_REWARD. Other keys and null or unchanged values are only logged.
	 * A changed value fetches the new placement at once, without the checks the load methods make.
	 */
	@Override
	public void onSdkConfigurationChanged(HashMap<String, String> dict)
	{
		// what keys in the dictionary have changed?

		Set<String> items = dict.keySet();
		for (String key: items) {
			String value = dict.get(key);
			logDebug("set value: " + key + " = " + value);

			if ("rally_zone".equals(key)) {
				// zone placement changes.. check before overwriting
				if (value != null) {
					if (!value.equals(AD_TARGET_FLEX)) {
						// remove from active pool
						onAdUnavailable(AD_TARGET_FLEX);
						logDebug("switch rally zone: " + AD_TARGET_FLEX + " => " + value);
						AD_TARGET_FLEX = value;
						doFetchInterstitialVideo();
					}
				}
			} else if ("helper_zone".equals(key)) {
				// zone placement changes.. check before overwriting
				if (value != null) {
					if (!value.equals(AD_TARGET_VIEWS)) {
						// remove from active pool
						onAdUnavailable(AD_TARGET_VIEWS);
						logDebug("switch helper zone: " + AD_TARGET_VIEWS + " => " + value);
						AD_TARGET_VIEWS = value;
						doFetchHelperVideo();
					}
				}
			} else if ("success_zone".equals(key)) {
				// zone placement changes.. check before overwriting
				if (value != null) {
					if (!value.equals(AD_TARGET_REWARD)) {
						// remove from active pool
						onAdUnavailable(AD_TARGET_REWARD);
						logDebug("switch success zone: " + AD_TARGET_REWARD + " => " + value);
						AD_TARGET_REWARD = value;
						doFetchSuccessVideo();
					}
				}
			}
		}
	}

	/**
	 * The load-result flags are reset in the fetch runnables, and the show and reward flags in the
	 * show methods. Each callback checks and sets its flag so the listener hears of each event at
	 * most once.
	 */
	boolean m_successLoadResultReported;
	boolean m_helperLoadResultReported;
	boolean m_interstitialLoadResultReported;

	boolean m_successRewardReported;
	boolean m_helperRewardReported;

	boolean m_successShowResultReported;
	boolean m_helperShowResultReported;
	boolean m_interstitialShowResultReported;

	/**
	 * Matches in the order interstitial, helper, success. If two targets share a name, only the
	 * first matching branch runs. For example, with AD_TARGET_FLEX and AD_TARGET_VIEWS both "x", a
	 * ready "x" only affects the interstitial.
	 */
	@Override
	public void onAdReady(String placementName)
	{
		// The targets are read once into locals, so a concurrent configuration change cannot alter
		// the comparison partway through.
		String videoPlacement = AD_TARGET_REWARD;
		String helperPlacement = AD_TARGET_VIEWS;
		String interstitialPlacement = AD_TARGET_FLEX;

		logDebug("onAdReady(" + placementName + ")");

		// The null check is needed because ad targets copied from metadata may be null.
		if ((interstitialPlacement != null) && (interstitialPlacement.equals(placementName))) {
			m_fetchingInterstitialAd = false;

			if (m_interstitialAdListener != null) {
				// For the interstitial, the reported flag is checked and set on the callback
				// thread. For rewarded types it is checked inside the posted runnable on the
				// handler's thread.
				if (!m_interstitialLoadResultReported) {
					m_interstitialLoadResultReported = true;

					if (m_interstitialAdListener != null) {
						if (m_interstitialHandler != null) {
							m_interstitialHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									m_interstitialAdListener.onAdAvailabilityChanged(true);
								}
							});
						}
					}
				}
			}
		} else if ((helperPlacement != null) && (helperPlacement.equals(placementName))) {
			// The fetching flag is cleared even when no listener is set, so pausing is no longer
			// blocked.
			m_fetchingHelperAd = false;

			if (m_rewardedAdListener != null) {
				if (m_rewardedHandler != null) {
					m_rewardedHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (!m_helperLoadResultReported) {
								m_rewardedAdListener.onAdAvailabilityChanged(CommonMediabrix.RewardedAdType.HELPER, true);
								m_helperLoadResultReported = true;
							}
						}
					});
				}
			}
		} else if ((videoPlacement != null) && (videoPlacement.equals(placementName))) {
			m_fetchingSuccessAd = false;

			if (m_rewardedAdListener != null) {
				if (m_rewardedHandler != null) {
					m_rewardedHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (!m_successLoadResultReported) {
								m_successLoadResultReported = true;
								m_rewardedAdListener.onAdAvailabilityChanged(CommonMediabrix.RewardedAdType.SUCCESS, true);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Mirrors onAdReady, but reports availability false and uses the same branch order.
	 * onSdkConfigurationChanged also calls it to retire an old placement.
	 */
	@Override
	public void onAdUnavailable(String placementName)
	{
		String videoPlacement = AD_TARGET_REWARD;
		String helperPlacement = AD_TARGET_VIEWS;
		String interstitialPlacement = AD_TARGET_FLEX;

		logDebug("onAdUnavailable(" + placementName + ")");

		if ((interstitialPlacement != null) && (interstitialPlacement.equals(placementName))) {
			logDebug("no interstitial video available");
			m_fetchingInterstitialAd = false;

			if (m_interstitialAdListener != null) {
				if (!m_interstitialLoadResultReported) {
					m_interstitialLoadResultReported = true;

					if (m_interstitialAdListener != null) {
						if (m_interstitialHandler != null) {
							m_interstitialHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									m_interstitialAdListener.onAdAvailabilityChanged(false);
								}
							});
						}
					}
				}
			}
		} else if ((helperPlacement != null) && (helperPlacement.equals(placementName))) {
			logDebug("no helper video available");
			m_fetchingHelperAd = false;

			if (m_rewardedAdListener != null) {
				if (m_rewardedHandler != null) {
					m_rewardedHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (!m_helperLoadResultReported) {
								m_helperLoadResultReported = true;
								m_rewardedAdListener.onAdAvailabilityChanged(CommonMediabrix.RewardedAdType.HELPER, false);
							}
						}
					});
				}
			}
		} else if ((videoPlacement != null) && (videoPlacement.equals(placementName))) {
			logDebug("no success video available");
			m_fetchingSuccessAd = false;

			if (m_rewardedAdListener != null) {
				if (m_rewardedHandler != null) {
					m_rewardedHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (!m_successLoadResultReported) {
								m_successLoadResultReported = true;
								m_rewardedAdListener.onAdAvailabilityChanged(CommonMediabrix.RewardedAdType.SUCCESS, false);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Only logs. Listeners are told of showing by the show methods before they call the SDK.
	 */
	@Override
	public void onAdShown(String placementName)
	{
		logDebug("onAdShown(" + placementName + ")");
	}

	/**
	 * Reports a dismissal at most once per show, using the show-result flags reset in the show
	 * methods. The show methods also call this when the SDK's show throws, so listeners still get
	 * a close event.
	 */
	@Override
	public void onAdClosed(String placementName)
	{
		String videoPlacement = AD_TARGET_REWARD;
		String helperPlacement = AD_TARGET_VIEWS;
		String interstitialPlacement = AD_TARGET_FLEX;

		logDebug("onAdClosed(" + placementName + ")");

		if ((interstitialPlacement != null) && (interstitialPlacement.equals(placementName))) {
			if (m_interstitialAdListener != null) {
				if (!m_interstitialShowResultReported) {
					m_interstitialShowResultReported = true;

					if (m_interstitialAdListener != null) {
						if (m_interstitialHandler != null) {
							m_interstitialHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									m_interstitialAdListener.onAdClosed();
								}
							});
						}
					}
				}
			}
		} else if ((helperPlacement != null) && (helperPlacement.equals(placementName))) {
			if (m_rewardedAdListener != null) {
				if (m_rewardedHandler != null) {
					m_rewardedHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (!m_helperShowResultReported) {
								m_helperShowResultReported = true;
								m_rewardedAdListener.onAdDismissed(CommonMediabrix.RewardedAdType.HELPER);
							}
						}
					});
				}
			}
		} else if ((videoPlacement != null) && (videoPlacement.equals(placementName))) {
			if (m_rewardedAdListener != null) {
				if (m_rewardedHandler != null) {
					m_rewardedHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (!m_successShowResultReported) {
								m_successShowResultReported = true;
								m_rewardedAdListener.onAdDismissed(CommonMediabrix.RewardedAdType.SUCCESS);
							}
						}
					});
				}
			}
		}
	}

	@Override
	public void onAdClicked(String placementName)
	{
		logDebug("onAdClicked(" + placementName + ")");
	}

	/**
	 * Only the rewarded placements grant rewards, and an interstitial name matches nothing. Helper
	 * is checked before success, so a shared name grants HELPER.
	 */
	@Override
	public void onAdRewardConfirmation(String placementName)
	{
		String videoPlacement = AD_TARGET_REWARD;
		String helperPlacement = AD_TARGET_VIEWS;

		logDebug("onAdRewardConfirmation(" + placementName + ")");

		if ((helperPlacement != null) && (helperPlacement.equals(placementName))) {
			logDebug("grant reward for helper video");

			if (m_rewardedAdListener != null) {
				if (m_rewardedHandler != null) {
					m_rewardedHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (!m_helperRewardReported) {
								m_helperRewardReported = true;
								m_rewardedAdListener.onRewardGranted(CommonMediabrix.RewardedAdType.HELPER);
							}
						}
					});
				}
			}
		} else if ((videoPlacement != null) && (videoPlacement.equals(placementName))) {
			logDebug("grant reward for success video");

			if (m_rewardedAdListener != null) {
				if (m_rewardedHandler != null) {
					m_rewardedHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							// The flag is reset in showSuccessAd, so each show grants at most one
							// SUCCESS reward.
							if (!m_successRewardReported) {
								m_successRewardReported = true;
								m_rewardedAdListener.onRewardGranted(CommonMediabrix.RewardedAdType.SUCCESS);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * SUCCESS pairs with the AD_TARGET_REWARD placement and HELPER with AD_TARGET_VIEWS.
	 */
	public enum RewardedAdType
	{
		SUCCESS,
		HELPER,
	}

	/**
	 * Every callback is delivered by posting to m_rewardedHandler, never called straight from SDK
	 * callbacks.
	 */
	public interface RewardedAdListener
	{
		void onAdAvailabilityChanged(RewardedAdType type, boolean isAvailable);

		void onAdLoading(RewardedAdType type);

		void onAdShowing(RewardedAdType type);

		void onAdDismissed(RewardedAdType type);

		void onRewardGranted(RewardedAdType type);
	}

	/**
	 * Callbacks are delivered through m_interstitialHandler. showInterstitialAd sends availability
	 * false just before onAdShowing.
	 */
	public interface InterstitialAdListener
	{
		void onAdAvailabilityChanged(boolean isAvailable);

		void onAdShowing();

		void onAdClosed();
	}

	/**
	 * Each listener is only called when both it and its handler are non-null. Both are set
	 * together by the setters below.
	 */
	InterstitialAdListener m_interstitialAdListener;
	Handler                m_interstitialHandler;
	RewardedAdListener     m_rewardedAdListener;
	Handler                m_rewardedHandler;

	public void setRewardedAdListener(RewardedAdListener adListener)
	{
		m_rewardedAdListener = adListener;
		// A no-argument Handler binds to the calling thread's Looper, so this setter must run on a
		// thread with a Looper. Rewarded callbacks then run on that thread.
		m_rewardedHandler = new Handler();
	}

	public void setInterstitialAdListener(InterstitialAdListener adListener)
	{
		m_interstitialAdListener = adListener;
		// As with the rewarded setter, interstitial callbacks run on the Looper thread that called
		// this.
		m_interstitialHandler = new Handler();
	}

	/**
	 * The loadSuccessAd method loads an ad for the success placement.
	 */
	public void loadSuccessAd(String tag, String attributeKey)
	{
		// Not configured, or a null or empty placement, means the load is refused. "Unavailable"
		// is posted asynchronously and no fetch flag is set.
		if ((!m_configured) || (AD_TARGET_REWARD == null) || (AD_TARGET_REWARD.length() == 0)) {
			if (m_rewardedAdListener != null) {
				if (m_rewardedHandler != null) {
					m_rewardedHandler.post(new Runnable() {
						@Override
						public void run() {
							m_rewardedAdListener.onAdAvailabilityChanged(RewardedAdType.SUCCESS, false);
						}
					});
				}
			}
			return;
		}

		// Before onStarted, the request is only flagged. Several calls before start still produce
		// a single fetch when onStarted replays it.
		if (m_serviceStarted) {
			doFetchSuccessVideo();
		} else {
			logDebug("service not started yet, wait on service to load success video");
			m_successLoadPending = true;
		}
	}

	/**
	 * The loadHelperAd method loads an ad for the helper placement.
	 */
	public void loadHelperAd(String tag, String categoryKey, String playerId, String facebookId, String attributesKey, boolean loadRegardless)
	{
		// Same refusal rule as the success load, applied to the helper placement.
		if ((!m_configured) || (AD_TARGET_VIEWS == null) || (AD_TARGET_VIEWS.length() == 0)) {
			if (m_rewardedAdListener != null) {
				if (m_rewardedHandler != null) {
					m_rewardedHandler.post(new Runnable() {
						@Override
						public void run() {
							m_rewardedAdListener.onAdAvailabilityChanged(RewardedAdType.HELPER, false);
						}
					});
				}
			}
			return;
		}

		// Fetches now or defers to onStarted, as for the success placement.
		if (m_serviceStarted) {
			doFetchHelperVideo();
		} else {
			logDebug("service not started yet, wait on service to load helper video");
			m_helperLoadPending = true;
		}
	}

	/**
	 * The loadInterstitialAd method loads an ad for the interstitial placement.
	 */
	public void loadInterstitialAd(String tag)
	{
		// A refused interstitial load reports "unavailable" through the interstitial handler.
		if ((!m_configured) || (AD_TARGET_FLEX == null) || (AD_TARGET_FLEX.length() == 0)) {
			if (m_interstitialAdListener != null) {
				if (m_interstitialHandler != null) {
					m_interstitialHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							m_interstitialAdListener.onAdAvailabilityChanged(false);
						}
					});
				}
			}
			return;
		}

		// A deferred interstitial load is replayed last in onStarted, after the rewarded ones.
		if (m_serviceStarted) {
			doFetchInterstitialVideo();
		} else {
			logDebug("service not started yet, wait on service to load interstitial video");
			m_interstitialLoadPending = true;
		}
	}

	/**
	 * The showSuccessAd method plays an ad for the success placement.
	 */
	public void showSuccessAd()
	{
		// Runs on a new background thread after a 100 ms sleep. An interrupted sleep is ignored
		// and the show continues.
		new Thread() {
			public void run() {
				// sleep 100ms before showing
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}

				final Activity m_activity = Enhance.getForegroundActivity();

				// With no foreground activity, the show is dropped and no listener call is made.
				if (m_activity != null) {
					// Resetting these lets this show's close and reward each be reported once.
					m_successShowResultReported = false;
					m_successRewardReported = false;

					if (m_rewardedAdListener != null) {
						if (m_rewardedHandler != null) {
							m_rewardedHandler.post(new Runnable() {
								@Override
								public void run() {
									m_rewardedAdListener.onAdShowing(RewardedAdType.SUCCESS);
								}
							});
						}
					}

					try {
						logDebug("[Rewarded] show success video (placement: " + AD_TARGET_REWARD + ")");
						MediabrixAPI.getInstance().show(m_activity, AD_TARGET_REWARD);
					} catch (Exception e) {
						logError("exception showing success video: " + e.toString(), e);
						// Routing the failure through onAdClosed gives the listener a SUCCESS
						// dismissal, since the flag was just reset.
						onAdClosed(AD_TARGET_REWARD);
					} catch (Error e) {
						logError("error showing success video: " + e.toString(), e);
						onAdClosed(AD_TARGET_REWARD);
					}
				}
			}
		}.start();
    }

	/**
	 * The showHelperAd method plays an ad for the helper placement.
     */
	public void showHelperAd()
	{
		new Thread() {
			public void run() {
				// sleep 100ms before showing
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}

				final Activity m_activity = Enhance.getForegroundActivity();

				if (m_activity != null) {
					// Re-arms the one-time helper dismissal and reward for this show.
					m_helperShowResultReported = false;
					m_helperRewardReported = false;

					if (m_rewardedAdListener != null) {
						if (m_rewardedHandler != null) {
							m_rewardedHandler.post(new Runnable() {
								@Override
								public void run() {
									m_rewardedAdListener.onAdShowing(RewardedAdType.HELPER);
								}
							});
						}
					}

					try {
						logDebug("[Rewarded] show helper video (placement: " + AD_TARGET_VIEWS + ")");
						MediabrixAPI.getInstance().show(m_activity, AD_TARGET_VIEWS);
					} catch (Exception e) {
						logError("exception showing helper video: " + e.toString(), e);
						// A failed helper show still produces a single HELPER dismissal through
						// onAdClosed.
						onAdClosed(AD_TARGET_VIEWS);
					} catch (Error e) {
						logError("error showing helper video: " + e.toString(), e);
						onAdClosed(AD_TARGET_VIEWS);
					}
				}
			}
		}.start();
	}

	/**
	 * The showInterstitialAd method plays an ad for the interstitial placement.
	 */
	public void showInterstitialAd()
	{
		new Thread() {
			public void run() {
				// sleep 100ms before showing
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}

				final Activity m_activity = Enhance.getForegroundActivity();

				if (m_activity != null) {
					// Only the show-result flag is reset because interstitials grant no reward.
					m_interstitialShowResultReported = false;

					if (m_interstitialAdListener != null) {
						if (m_interstitialHandler != null) {
							m_interstitialHandler.post(new Runnable() {
								@Override
								public void run() {
									// The interstitial is marked unavailable before it shows, so
									// the host will not offer it again until a new load reports
									// ready.
									m_interstitialAdListener.onAdAvailabilityChanged(false);
									m_interstitialAdListener.onAdShowing();
								}
							});
						}
					}

					try {
						logDebug("[Interstitial] show interstitial video (placement: " + AD_TARGET_FLEX + ")");
						MediabrixAPI.getInstance().show(m_activity, AD_TARGET_FLEX);
					} catch (Exception e) {
						logError("exception showing interstitial: " + e.toString(), e);
						// A failed show reports the interstitial as closed through onAdClosed.
						onAdClosed(AD_TARGET_FLEX);
					} catch (Error e) {
						logError("error showing interstitial: " + e.toString(), e);
						onAdClosed(AD_TARGET_FLEX);
					}
				}
			}
		}.start();
	}

	@Override
	public String getSdkVersion()
	{
		// A fixed version string that the host reads through the CommonSdk contract.
		return "1.8.3.001";
	}

	@Override
	public String getSdkName()
	{
		return "Mediabrix";
	}

	@Override
	public String getSdkId()
	{
		// The lowercase identifier, kept separate from the display name returned by getSdkName.
		return "mediabrix";
	}
}
