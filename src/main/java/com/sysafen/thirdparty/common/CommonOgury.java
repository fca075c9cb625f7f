/*
 * Starts the Ogury (Presage) SDK once, using an API key from app metadata, but only when
 * interstitial or rewarded Ogury ads are enabled. The first instance built becomes the shared one
 * and is marked configured once start returns. Without the preroll EULA flag it counts as
 * initialized at once and no listener is notified. With that flag, initialization waits for the
 * EULA handler: it runs at once when no EULA is found, or about 11 seconds after one closes, and
 * then calls onInitialize on each listener that is set. ReloadAdScheduler is a separate helper
 * that posts reload callbacks on the main looper with growing delays.
 */
package com.sysafen.thirdparty.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.Log;
import com.sysafen.enhance.sdks.implementation.CommonSdk;
import com.sysafen.enhance.sdks.implementation.InterstitialAdSdk;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;

import io.presage.IEulaHandler;
import io.presage.Presage;
import io.presage.PresageEula;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Common Ogury class, acts as the single emitter that sends all Ogury events
 * to all subscribers.
 */
public class CommonOgury extends CommonSdk {
	public static final String SDK_ID = "ogury";
	public static final String SDK_NAME = "Ogury";
	public static final String SDK_VERSION = "3.0.32-3.0.16";
	/**
	 * Only the first constructor call sets this; later instances skip all setup and leave it
	 * pointing at the first.
	 */
	private static CommonOgury m_instance = null;
	/**
	 * True once Presage start returned without throwing, even while initialization still waits on
	 * the EULA.
	 */
	private boolean m_configured;
	/**
	 * Set directly when no preroll EULA is used, otherwise only by initialize().
	 */
	private boolean m_isInitialized;

	public static CommonOgury getInstance() {
		return m_instance;
	}

	public void setInterstitialListener(AdListener listener) {
		interstitialListener = listener;
	}

	public void setRewardedListener(AdListener listener) {
		rewardedListener = listener;
	}

	/**
	 * A listener gets onInitialize only if it is set before initialize() runs, and only on the
	 * EULA path.
	 */
	private AdListener interstitialListener;
	private AdListener rewardedListener;

	public CommonOgury() {
		if (m_instance == null) {
			m_instance = this;

			boolean isPrerollEula = InterstitialAdSdk.getBooleanMetadata("fgl.ogury.preroll_eula");

			// Below API 14 nothing is started, so the instance stays unconfigured.
			if (android.os.Build.VERSION.SDK_INT < 14) {
				logDebug("Ogury SDK requires at least Android API v14, but device has API v" + android.os.Build.VERSION.SDK_INT);
			} else {
				String ogurySdkKey = Enhance.getStringMetadata("enhance.ogury.api_key");
				// Setup needs both a key and at least one of the interstitial or rewarded enable
				// flags.
				if (ogurySdkKey == null || !(InterstitialAdSdk.getBooleanMetadata("fgl.ogury.interstitial.enabled") || RewardedAdSdk.getBooleanMetadata("fgl.ogury.rewarded.enabled"))) {
					logDebug("not configured");
				} else {
					try {
						Presage.getInstance().start(ogurySdkKey, Enhance.getApplicationContext());

						if (isPrerollEula) {
							// Don't show ads if the EULA is showing.
							PresageEula presageEula = new PresageEula(Enhance.getForegroundActivity());
							presageEula.setIEulaHandler(new IEulaHandler() {
								@Override
								public void onEulaFound() {
									logDebug("onEulaFound");
								}

								@Override
								public void onEulaNotFound() {
									logDebug("onEulaNotFound");
									initialize();
								}

								@Override
								public void onEulaClosed() {
									logDebug("onEulaClosed");

									// Delay in ms before initializing once the EULA has been closed.
									final int ESTIMATED_EULA_SHOW_DELAY_MS = 11000;

									// The task cancels its own timer, so the timer thread ends
									// after this one run.
									final Timer t = new Timer();
									// Runs on a Timer thread, so initialize() is posted to the
									// UI thread.
									t.schedule(new TimerTask() {
										@Override
										public void run() {
											t.cancel();
											// With no foreground activity, a main-looper Handler
											// is used instead, so initialize() still runs on the
											// main thread.
											Activity activity = Enhance.getForegroundActivity();
											if (activity != null) {
												activity.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														initialize();
													}
												});
											} else {
												new Handler(Looper.getMainLooper()).post(new Runnable() {
													@Override
													public void run() {
														initialize();
													}
												});
											}
										}
									}, ESTIMATED_EULA_SHOW_DELAY_MS);
								}
							});

							presageEula.launchWithEula();
						} else {
							// No EULA step: initialized immediately, and no listener is notified.
							m_isInitialized = true;
						}

						logDebug("initialize SDK");
						// Reached while the EULA flow may still be pending, so isConfigured() can
						// be true while isInitialized() is false.
						m_configured = true;
					} catch (Exception e) {
						logError("exception in Ogury: " + e.toString(), e);
					} catch (Error e) {
						logError("error in Ogury: " + e.toString(), e);
					}
				}
			}
		}
	}
	/**
	 * Reached from onEulaNotFound or from the delayed EULA-closed task.
	 */
	private void initialize() {
		logDebug("[Common] Initialize");
		m_isInitialized = true;

		if (interstitialListener != null) {
			interstitialListener.onInitialize();
		}

		if (rewardedListener != null) {
			rewardedListener.onInitialize();
		}
	}

	@Override
	public String getSdkId() {
		return SDK_ID;
	}

	@Override
	public String getSdkName() {
		return SDK_NAME;
	}

	@Override
	public String getSdkVersion() {
		return SDK_VERSION;
	}

	@Override
	public boolean isConfigured() {
		return m_configured;
	}

	public boolean isInitialized() {
		return m_isInitialized;
	}

	/**
	 * Posts reload callbacks on the main thread with growing delays, and reports when the attempt
	 * limit is passed.
	 */
	public static class ReloadAdScheduler {

		private final String TAG = "[Ogury] ReloadAdScheduler";

		private long startReloadDelay;
		private long reloadDelay;
		private int maxReloads;
		private int nextDelayMultiplier;
		private ReloadAdSchedulerListener listener;
		/**
		 * Attempts since the last reset(); isActive() is true while it is positive.
		 */
		private int currentAttempts = 0;
		private long nextAttemptDelay = 0;
		private long lastStartedAttemptTimestamp;
		private Runnable scheduledRunnable = null;
		private Handler handler = new Handler(Looper.getMainLooper());

		public ReloadAdScheduler() {
			reset();
		}

		public long getMillisFromStartedLastAttempt() {
			return System.currentTimeMillis() - lastStartedAttemptTimestamp;
		}

		public long getReloadDelay() {
			return reloadDelay;
		}

		public boolean isActive() {
			return currentAttempts > 0;
		}

		public void reset() {
			currentAttempts = 0;
			// When the constructor calls this, startReloadDelay is still 0 because Builder setters
			// run later.
			nextAttemptDelay = startReloadDelay;

			try {
				if (scheduledRunnable != null) {
					handler.removeCallbacks(scheduledRunnable);
					scheduledRunnable = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void scheduleNextAttempt() {
			currentAttempts++;
			lastStartedAttemptTimestamp = System.currentTimeMillis();
			// Past maxReloads nothing is posted; the listener hears onMaxReloadAttemptsReached on
			// this and each later call until reset().
			if (currentAttempts <= maxReloads) {
				// The first attempt adds reloadDelay to startReloadDelay; each later one
				// multiplies the previous extra. With start 1000, reload 2000 and multiplier 2,
				// the delays are 3000, 5000 (1000 + 2×2000), then 9000 (1000 + 2×4000).
				long multiplier = currentAttempts == 1 ? reloadDelay : nextDelayMultiplier * (nextAttemptDelay - startReloadDelay);
				nextAttemptDelay = startReloadDelay + multiplier;

				try {
					Log.d(TAG, "scheduleNextAttempt [delay: " + nextAttemptDelay + "]");
					// Removing the pending callback keeps at most one reload queued.
					if (scheduledRunnable != null) {
						handler.removeCallbacks(scheduledRunnable);
						scheduledRunnable = null;
					}

					scheduledRunnable = new Runnable() {
						@Override
						public void run() {
							// Cleared first, so a later reset() has nothing left to remove.
							scheduledRunnable = null;
							listener.onReloadAd();
						}
					};

					handler.postDelayed(scheduledRunnable, nextAttemptDelay);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				listener.onMaxReloadAttemptsReached();
			}
		}

		public interface ReloadAdSchedulerListener {
			void onMaxReloadAttemptsReached();
			void onReloadAd();
		}

		public static class Builder {
			private ReloadAdScheduler instance;

			public Builder() {
				instance = new ReloadAdScheduler();
			}

			/**
			 * The reference is dropped, so setter calls on this Builder after build() throw
			 * NullPointerException.
			 */
			public ReloadAdScheduler build() {
				ReloadAdScheduler finalInstance = instance;
				instance = null;
				return finalInstance;
			}

			public Builder setListener(ReloadAdSchedulerListener listener) {
				instance.listener = listener;
				return this;
			}

			public Builder setMaxReloads(int maxReloads) {
				instance.maxReloads = maxReloads;
				return this;
			}

			public Builder setNextDelayMultiplier(int nextDelayMultiplier) {
				instance.nextDelayMultiplier = nextDelayMultiplier;
				return this;
			}

			/**
			 * Delays are milliseconds, as passed to Handler.postDelayed.
			 */
			public Builder setReloadDelay(int reloadDelay) {
				instance.reloadDelay = reloadDelay;
				return this;
			}

			public Builder setStartReloadDelay(int startReloadDelay) {
				instance.startReloadDelay = startReloadDelay;
				return this;
			}
		}
	}

	public interface AdListener {
		void onInitialize();
	}
}
