/*
 * Gates Verve ads behind region and metadata checks for the CommonSdk framework. initializeSdkImpl
 * refuses when GDPR applies or the stored country code is not US. Otherwise it marks Verve
 * configured if an app id exists and interstitial, rewarded or banner ads are enabled, making no
 * SDK call. Consent changes reach a hook that only tests that flag. The nested ReloadAdScheduler
 * posts reload callbacks on the main thread with growing delays until a maximum attempt count is
 * exceeded, logging under its own tag.
 */
package com.sysafen.thirdparty.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import co.enhance.core.DataConsent;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.CommonSdk;
import com.sysafen.enhance.sdks.implementation.InterstitialAdSdk;
import com.sysafen.enhance.sdks.implementation.OverlayAdSdk;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;

public class CommonVerve extends CommonSdk
{
	public static final String SDK_NAME = "Verve";
	public static final String SDK_VERSION = "1.0.0";
	public static final String SDK_ID = "verve";
	/**
	 * First instance constructed; getInstance returns null until one exists.
	 */
	private static CommonVerve m_instance;

	private String appId;
	private boolean m_configured;

	//--------------------------------------------------------------------------------
	public CommonVerve()
	{
		if (m_instance == null)
		{
			m_instance = this;
		}
	}

	//--------------------------------------------------------------------------------
	@Override
	protected void initializeSdkImpl()
	{
		// The GDPR check comes first, so EU users are turned away before the country code is read.
		if (Enhance.getGdprApplies())
			logDebug("Verve can't be initialized for EU users.");
		else
		{
			try
			{
				String userCountryCode = Enhance.getEnhancePreferences().getString("userCountryCode", null);
				// Case is ignored, so "US" and "us" both pass; a missing code counts as non-US and
				// returns early.
				if(userCountryCode == null || !userCountryCode.toLowerCase().equals("us"))
				{
					logDebug("Verve can't be initialized for non US users.");
					return;
				}
			}
			catch (Exception e)
			{
				// If reading the preference throws, the error is printed and initialization
				// continues as if the user were in the US.
				e.printStackTrace();
			}

			// Read through InterstitialAdSdk metadata, yet it also gates rewarded and banner ads.
			appId = InterstitialAdSdk.getStringMetadata("co.enhance.verve.app_id");

			if (appId != null && (InterstitialAdSdk.getBooleanMetadata("co.enhance.verve.interstitial.enabled") || RewardedAdSdk.getBooleanMetadata("co.enhance.verve.rewarded.enabled") || OverlayAdSdk.getBooleanMetadata("co.enhance.verve.banner.enabled")))
			{
				Enhance.getForegroundActivity();

				try
				{
					/*
					 * Initialize the Verve SDK
					 */
					logDebug("initialize SDK");

					// Set without any SDK call, so isConfigured reflects only region and metadata
					// checks.
					m_configured = true;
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
			else
				logDebug("not configured");
		}
	} //END of initializeSdkImpl()

	//--------------------------------------------------------------------------------
	@Override
	public boolean requiresDataConsent()
	{
		return true;
	}

	//--------------------------------------------------------------------------------
	@Override
	protected void onDataConsentStatusChange(DataConsent.Status oldConsentStatus, DataConsent.Status newConsentStatus)
	{
		try
		{
			if (m_configured)
			{
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	//--------------------------------------------------------------------------------
	@Override
	public boolean autoConfirmDataConsentOptIn()
	{
		return true;
	}

	//--------------------------------------------------------------------------------
	@Override
	public DataConsent.Type getRecommendedDataConsentType()
	{
		return DataConsent.Type.API;
	}

	//--------------------------------------------------------------------------------
	public static CommonVerve getInstance()
	{
		return m_instance;
	}

	//--------------------------------------------------------------------------------
	@Override
	public boolean isConfigured()
	{
		return m_configured;
	}

	//--------------------------------------------------------------------------------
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

	public int getPublisherId()
	{
		return 0;
	}

	public String getAppId()
	{
		return appId;
	}

	//---------------------------------------------------------------------------------
	public static class ReloadAdScheduler
	{
		// region ReloadAdScheduler

		public interface ReloadAdSchedulerListener
		{
			void onReloadAd();

			void onMaxReloadAttemptsReached();
		}

		private final String TAG = "Verve";

		// properties that can be set only from the builder
		private int maxReloads;
		/**
		 * Base included in every delay; the multiplier scales only what lies above it.
		 */
		private long startReloadDelay;
		private long reloadDelay;
		private int nextDelayMultiplier;

		private ReloadAdSchedulerListener listener;

		// internal properties
		private int currentAttempts = 0;
		/**
		 * Total delay of the most recent attempt, used to grow the next one.
		 */
		private long nextAttemptDelay = 0;
		private long lastStartedAttemptTimestamp;
		/**
		 * Kept so reset and rescheduling can cancel the one pending reload.
		 */
		private Runnable scheduledRunnable = null;
		/**
		 * Bound to the main looper, so onReloadAd runs on the UI thread.
		 */
		private Handler handler = new Handler(Looper.getMainLooper());

		/**
		 * Called before the builder fills any field, so nextAttemptDelay starts at 0; the first
		 * attempt ignores it.
		 */
		public ReloadAdScheduler()
		{
			reset();
		}

		/**
		 * Zeroes the count and cancels the pending reload, so the next call starts again from
		 * reloadDelay.
		 */
		public void reset()
		{
			currentAttempts = 0;
			nextAttemptDelay = startReloadDelay;
			try
			{
				if (scheduledRunnable != null)
				{
					handler.removeCallbacks(scheduledRunnable);
					scheduledRunnable = null;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Example with startReloadDelay 0, reloadDelay 500, multiplier 3 and maxReloads 2: attempt
		 * 1 waits 500 ms, attempt 2 waits (500−0)×3+0 = 1500, and call 3 fires
		 * onMaxReloadAttemptsReached. The count and timestamp advance even past the limit, and
		 * listener must be set because it is called without a null check.
		 */
		public void scheduleNextAttempt()
		{
			currentAttempts++;
			lastStartedAttemptTimestamp = System.currentTimeMillis();

			if (currentAttempts <= maxReloads)
			{
				long delay = (currentAttempts == 1) ? reloadDelay : (nextAttemptDelay - startReloadDelay) * nextDelayMultiplier;
				nextAttemptDelay = startReloadDelay + delay;
				try
				{
					Log.d(TAG, "ReloadAdScheduler::scheduleNextAttempt [delay: " + nextAttemptDelay + "]");

					// Cancelling the old runnable keeps at most one reload queued.
					if (scheduledRunnable != null)
					{
						handler.removeCallbacks(scheduledRunnable);
						scheduledRunnable = null;
					}

					scheduledRunnable = new Runnable()
					{
						@Override
						public void run()
						{
							// Cleared first so onReloadAd can reschedule or reset without
							// cancelling the runnable already running.
							scheduledRunnable = null;
							listener.onReloadAd();
						}
					};

					handler.postDelayed(scheduledRunnable, nextAttemptDelay);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else
				listener.onMaxReloadAttemptsReached();
		}

		/**
		 * True from the first attempt until reset, including after the limit.
		 */
		public boolean isActive()
		{
			return currentAttempts > 0;
		}

		/**
		 * Returns the current epoch time if no attempt has started yet.
		 */
		public long getMillisFromStartedLastAttempt()
		{
			return System.currentTimeMillis() - lastStartedAttemptTimestamp;
		}

		public long getReloadDelay()
		{
			return reloadDelay;
		}

		public static class Builder
		{
			private ReloadAdScheduler instance = new ReloadAdScheduler();

			public Builder setMaxReloads(int maxReloads)
			{
				instance.maxReloads = maxReloads;
				return this;
			}

			public Builder setStartReloadDelay(int startReloadDelay)
			{
				instance.startReloadDelay = startReloadDelay;
				return this;
			}

			public Builder setReloadDelay(int reloadDelay)
			{
				instance.reloadDelay = reloadDelay;
				return this;
			}

			public Builder setNextDelayMultiplier(int nextDelayMultiplier)
			{
				instance.nextDelayMultiplier = nextDelayMultiplier;
				return this;
			}

			public Builder setListener(CommonVerve.ReloadAdScheduler.ReloadAdSchedulerListener listener)
			{
				instance.listener = listener;
				return this;
			}

			/**
			 * Later setters throw NullPointerException and a second build returns null, because
			 * the reference is dropped here.
			 */
			public CommonVerve.ReloadAdScheduler build()
			{
				CommonVerve.ReloadAdScheduler tmpInstance = instance;
				instance = null; // no more parameters can be modified if already build
				return tmpInstance;
			}
		}

		// endregion
	}

	//================================================================================
} //End of CommonVerve
