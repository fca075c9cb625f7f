/*
 * Configures Pollfish at construction time. The first instance reads the API key and test-mode
 * metadata, picks rewarded or offerwall as the active ad type, and marks itself configured when a
 * key exists and one of those types is enabled. initPollfish later adds fixed settings to a
 * caller-supplied params builder and starts Pollfish on the foreground activity, but only while
 * the shared instance is configured. runPollfishEventOnUiThread posts work to that activity's UI
 * thread, and Pollfish takes no part in data consent.
 */
package com.sysafen.thirdparty.common;

import android.app.Activity;
import android.os.Build;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.CommonSdk;
import com.sysafen.enhance.sdks.implementation.OfferwallSdk;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;
import com.pollfish.main.PollFish;

//======================================================================================================================
public class CommonPollfish extends CommonSdk
{
	public static final String SDK_NAME = "Pollfish";
	public static final String SDK_VERSION = "5.1.0";
	public static final String SDK_ID = "pollfish";
	/**
	 * Set by the first constructor call only; later instances skip all setup, keep default fields
	 * and report unconfigured.
	 */
	private static CommonPollfish m_instance;

	private String apiKey;
	private boolean testMode;
	/**
	 * REWARDED wins when both rewarded and offerwall are enabled; stays null when unconfigured.
	 */
	private PollfishAdType activePollfishAdType;
	private boolean m_configured;

	//--------------------------------------------------------------------------------
	public CommonPollfish()
	{
		if (m_instance == null)
		{
			m_instance = this;

			// Below API 16 no metadata is read, leaving apiKey null and m_configured false.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				logDebug("Pollfish requires at least Android API v16, but device has API v" + Build.VERSION.SDK_INT);
			else
			{
				apiKey = Enhance.getStringMetadata("co.enhance.pollfish.api_key");
				// Read through RewardedAdSdk metadata even when only the offerwall is enabled.
				testMode = RewardedAdSdk.getBooleanMetadata("co.enhance.pollfish.test_mode");

				if (apiKey != null && (RewardedAdSdk.getBooleanMetadata("co.enhance.pollfish.rewarded.enabled") || OfferwallSdk.getBooleanMetadata("co.enhance.pollfish.offerwall.enabled")))
				{
					Activity activity = Enhance.getForegroundActivity();

					if (RewardedAdSdk.getBooleanMetadata("co.enhance.pollfish.rewarded.enabled"))
						activePollfishAdType = PollfishAdType.REWARDED;
					else if (OfferwallSdk.getBooleanMetadata("co.enhance.pollfish.offerwall.enabled"))
						activePollfishAdType = PollfishAdType.OFFERWALL;

					try
					{
						logDebug("initialize SDK");
						// Configured here only means the metadata allows Pollfish; the SDK itself
						// is started later by initPollfish.
						m_configured = true;
					}
					catch (Exception e)
					{
						logError("exception in Pollfish: " + e.toString(), e);
					}
					catch (Error e)
					{
						logError("error in Pollfish: " + e.toString(), e);
					}
				}
				else
					logDebug("not configured");
			}
		}
	} //End of CommonPollfish()

	//--------------------------------------------------------------------------------
	@Override
	public boolean requiresDataConsent()
	{
		return false;
	}

	//--------------------------------------------------------------------------------
	@Override
	public void activityOnResume(Activity activity)
	{
		super.activityOnResume(activity);
	} //END of activityOnResume()

	//--------------------------------------------------------------------------------
	public void initPollfish(PollFish.ParamsBuilder paramsBuilder)
	{
		// Checks the shared first instance, not this object; outside the try, so if no instance
		// exists yet the NullPointerException reaches the caller.
		if (this.getInstance().isConfigured())
		{
			try
			{
				// Release mode is the inverse of the test-mode flag; reward mode and an indicator
				// padding of 5 are fixed.
				paramsBuilder
					.indicatorPadding(5)
					.rewardMode(true)
					.releaseMode(!testMode)
					.build();

				PollFish.initWith(Enhance.getForegroundActivity(), paramsBuilder);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			catch (Error e)
			{
				e.printStackTrace();
			}
		}
	} //END of initPollfish()

	//--------------------------------------------------------------------------------
	public void runPollfishEventOnUiThread(Runnable runnable)
	{
		Activity activity = Enhance.getForegroundActivity();
		// With no foreground activity the runnable is dropped without running.
		if (activity != null)
		{
			try
			{
				activity.runOnUiThread(runnable);
			}

			catch (Exception e)
			{
				logError("exception Pollfish " + e.toString(), e);
			}

			catch (Error e)
			{
				logError("error Pollfish " + e.toString(), e);
			}
		}
	} //END of runPollfishEventOnUiThread()

	//--------------------------------------------------------------------------------
	@Override
	public void activityOnPause(Activity activity)
	{
		super.activityOnPause(activity);
	} //END of activityOnPause()

	//--------------------------------------------------------------------------------
	public static CommonPollfish getInstance()
	{
		return m_instance;
	}

	@Override
	public boolean isConfigured()
	{
		return m_configured;
	}

	@Override
	public String getSdkName()
	{
		return SDK_NAME;
	}

	@Override
	public String getSdkVersion()
	{
		return SDK_VERSION;
	}

	@Override
	public String getSdkId()
	{
		return SDK_ID;
	}

	public String getApiKey()
	{
		return apiKey;
	}

	public boolean isTestMode()
	{
		return testMode;
	}

	public PollfishAdType getActivePollfishAdType()
	{
		return activePollfishAdType;
	}

	public enum PollfishAdType
	{
		REWARDED, OFFERWALL
	}
	//--------------------------------------------------------------------------------

} //End of CommonPollfish
