/*
 * Connects the DraraTix ad SDK to the CommonSdk framework. initializeSdkImpl checks the device API
 * level, the distributor id and whether rewarded or interstitial DraraTix ads are enabled. It then
 * starts DraraTix with a user id kept in the Enhance preferences and a consent status taken from
 * isDataConsentOptedIn. If that call returns normally, a flag is set that isConfigured reports and
 * that gates forwarding of later consent changes. The initialization listener tells the rewarded
 * and interstitial listeners, if set, that the SDK is ready, and the nested ReloadAdScheduler
 * posts reload callbacks on the main thread with growing delays up to an attempt limit.
 */
package com.sysafen.thirdparty.common;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import co.enhance.core.DataConsent;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.CommonSdk;
import com.sysafen.enhance.sdks.implementation.InterstitialAdSdk;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;
import com.draratix.android.sdk.consent.ConsentStatus;
import com.draratix.android.sdk.core.DraraTix;
import com.draratix.android.sdk.core.DraraTixIf;

import java.util.UUID;

//======================================================================================================================
public class CommonDraraTix extends CommonSdk
{
	/**
	 * Returned unchanged by getSdkName, getSdkVersion and getSdkId.
	 */
	public static final String SDK_NAME = "DraraTix";
	public static final String SDK_VERSION = "5.0.1";
	public static final String SDK_ID = "draratix";

	/**
	 * Holds the first instance constructed; getInstance returns null until one exists, and later
	 * instances never replace it.
	 */
	private static CommonDraraTix m_instance;
	/**
	 * Null here leaves DraraTix unconfigured, because initialization needs this id plus at least
	 * one of the rewarded or interstitial enabled flags.
	 */
	private String distributorId;
	private boolean m_isConfigured;

	//--------------------------------------------------------------------------------
	public CommonDraraTix()
	{
		if (m_instance == null)
			m_instance = this;
	}

	//--------------------------------------------------------------------------------
	@Override
	protected void initializeSdkImpl()
	{
		distributorId = Enhance.getStringMetadata("co.enhance.draratix.distributorId");

		// Below API 21 only a debug line is logged, so m_isConfigured stays false and consent
		// changes are never forwarded.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			logDebug("DraraTix requires at least Android API v21, but device has API v" + Build.VERSION.SDK_INT);
		}
		else if (distributorId != null && (RewardedAdSdk.getBooleanMetadata("co.enhance.draratix.rewarded.enabled") || InterstitialAdSdk.getBooleanMetadata("co.enhance.draratix.interstitial.enabled")))
		{
			Enhance.getForegroundActivity();
			try
			{
				/*
				 * Initialize the DraraTix SDK
				 */
				logDebug("initialize SDK");

				// Once stored, the same id is returned on every launch, so DraraTix sees a stable
				// user.
				String hyprUserId = getHyprUserId();
				// Opted-in maps to CONSENT_GIVEN; every state where isDataConsentOptedIn is false
				// maps to CONSENT_DECLINED.
				ConsentStatus hyprGdprOptionStatus = this.isDataConsentOptedIn() ? ConsentStatus.CONSENT_GIVEN : ConsentStatus.CONSENT_DECLINED;

				logDebug("> Set hypri: " + hyprUserId);

				// initializationListener is an instance field, so it is already built before this
				// method can run; DraraTix reports the outcome through it.
				DraraTix.INSTANCE.initialize(Enhance.getForegroundActivity(), distributorId, hyprUserId, hyprGdprOptionStatus, initializationListener);

				// Set only when initialize() returned without throwing. Consent changes are
				// forwarded to DraraTix only once this is true.
				m_isConfigured = true;
			}
			catch (Exception e)
			{
				// Exceptions and Errors, such as a DraraTix class missing at runtime, are printed
				// and leave m_isConfigured false instead of crashing the host app.
				e.printStackTrace();
			}
			catch (Error e)
			{
				e.printStackTrace();
			}
		}
		else
			logDebug("not configured");
	} //END of initializeSdkImpl()

	//--------------------------------------------------------------------------------
	private DraraTixIf.DraraTixInitializationListener initializationListener = new DraraTixIf.DraraTixInitializationListener()
	{
		// Notifies whichever listeners are registered at that moment; a listener set afterwards
		// gets no call from here.
		@Override
		public void initializationComplete()
		{
			logDebug("initializationComplete");

			if (rewardedListener != null)
				rewardedListener.onSdkInitialized();

			if (interstitialListener != null)
				interstitialListener.onSdkInitialized();
		}

		// Only logged: no listener is notified, and m_isConfigured stays true because it depends
		// on initialize() returning, not on this callback.
		@Override
		public void initializationFailed()
		{
			logDebug("initializationFailed");
		}
	};

	//--------------------------------------------------------------------------------
	private String getHyprUserId()
	{
		// On first use a random UUID is stored under "hyprUserId" with apply(), which writes to
		// disk asynchronously but updates the in-memory preferences at once, so later calls in
		// this process read the same id.
		SharedPreferences prefs = Enhance.getEnhancePreferences();
		String userId = prefs.getString("hyprUserId", null);

		if (userId == null)
		{
			userId = UUID.randomUUID().toString();
			prefs.edit().putString("hyprUserId", userId).apply();
		}
		return userId;
	}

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
		// Both status arguments are ignored; the current opt-in is re-read with the same mapping
		// as initialization, and changes before configuration are dropped.
		try
		{
			if (m_isConfigured)
			{
				DraraTix.INSTANCE.setConsentStatus(this.isDataConsentOptedIn() ? ConsentStatus.CONSENT_GIVEN : ConsentStatus.CONSENT_DECLINED);
			}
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

	//================================================================================
	public interface SdkListener
	{
		void onSdkInitialized();
	}

	/**
	 * One slot per ad type: each setter replaces the previous listener, and null turns
	 * notification off.
	 */
	private SdkListener rewardedListener;

	public void setRewardedListener(SdkListener listener)
	{
		rewardedListener = listener;
	}

	private SdkListener interstitialListener;

	public void setInterstitialListener(SdkListener listener)
	{
		interstitialListener = listener;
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

	//--------------------------------------------------------------------------------
	public static CommonDraraTix getInstance()
	{
		return m_instance;
	}

	//--------------------------------------------------------------------------------
	@Override
	public boolean isConfigured()
	{
		return m_isConfigured;
	}

	//---------------------------------------------------------------------------------
	public static class ReloadAdScheduler
	{
		// region ReloadAdScheduler

		public interface ReloadAdSchedulerListener
		{
			/**
			 * Runs on the main thread once a scheduled delay has elapsed.
			 */
			void onReloadAd();

			/**
			 * Called directly from scheduleNextAttempt whenever the count exceeds maxReloads,
			 * again on every later call until reset.
			 */
			void onMaxReloadAttemptsReached();
		}

		private final String TAG = "EnhanceAds";

		// properties that can be set only from the builder
		private int maxReloads;
		/**
		 * Base added to every delay; the multiplier only scales the part above it.
		 */
		private long startReloadDelay;
		private long reloadDelay;
		private int nextDelayMultiplier;

		private ReloadAdSchedulerListener listener;

		// internal properties
		private int currentAttempts = 0;
		/**
		 * Full delay of the latest attempt, base included; the next attempt's growth is computed
		 * from it.
		 */
		private long nextAttemptDelay = 0;
		private long lastStartedAttemptTimestamp;
		private Runnable scheduledRunnable = null;
		/**
		 * Main looper, so onReloadAd runs on the UI thread whatever thread scheduled it.
		 */
		private Handler handler = new Handler(Looper.getMainLooper());

		/**
		 * Runs before the builder sets any field, so nextAttemptDelay starts at 0; the first
		 * attempt never reads it.
		 */
		public ReloadAdScheduler()
		{
			reset();
		}

		/**
		 * Cancels any pending reload and zeroes the count, so isActive turns false and the delay
		 * sequence restarts at reloadDelay.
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
		 * Example with startReloadDelay 1000, reloadDelay 2000, multiplier 2 and maxReloads 3:
		 * attempt 1 waits 3000 ms, attempt 2 (3000−1000)×2+1000 = 5000, attempt 3
		 * (5000−1000)×2+1000 = 9000, and call 4 fires onMaxReloadAttemptsReached. The listener is
		 * called without a null check, so it must be set first.
		 */
		public void scheduleNextAttempt()
		{
			currentAttempts++;
			lastStartedAttemptTimestamp = System.currentTimeMillis();

			if (currentAttempts <= maxReloads)
			{
				// With multiplier 1 every delay stays startReloadDelay + reloadDelay; with 0,
				// attempts after the first wait only startReloadDelay.
				long delay = (currentAttempts == 1) ? reloadDelay : (nextAttemptDelay - startReloadDelay) * nextDelayMultiplier;
				nextAttemptDelay = startReloadDelay + delay;
				try
				{
					Log.d(TAG, "ReloadAdScheduler::scheduleNextAttempt [delay: " + nextAttemptDelay + "]");

					// Replacing any pending runnable keeps at most one reload queued.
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
							// Cleared before the callback, so rescheduling from inside onReloadAd
							// does not try to cancel this already-running runnable.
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
		 * Stays true after the limit is reached, until reset.
		 */
		public boolean isActive()
		{
			return currentAttempts > 0;
		}

		/**
		 * Before any attempt the timestamp is 0, so this returns the current epoch time.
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

			/**
			 * Delay setters take int milliseconds, widened to long when stored.
			 */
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

			public Builder setListener(CommonDraraTix.ReloadAdScheduler.ReloadAdSchedulerListener listener)
			{
				instance.listener = listener;
				return this;
			}

			/**
			 * Drops the builder's reference, so any setter called afterwards throws
			 * NullPointerException and a second build returns null.
			 */
			public CommonDraraTix.ReloadAdScheduler build()
			{
				CommonDraraTix.ReloadAdScheduler tmpInstance = instance;
				instance = null; // no more parameters can be modified if already build
				return tmpInstance;
			}
		}

		// endregion
	}

	//================================================================================
} //END of CommonDraraTix
