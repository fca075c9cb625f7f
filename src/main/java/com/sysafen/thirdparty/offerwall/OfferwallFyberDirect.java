/*
 * Offer wall adapter that launches a Fyber offer wall and then polls for virtual currency earned
 * there. initializeSdkImpl registers the currency listener with the shared CommonFyberDirect
 * instance, builds the requester whose callbacks set m_isReady and adIntent, and fetches the first
 * offer wall. showOfferwall starts the stored Intent for a result. activityOnResult matches that
 * request code, reports completion, asks for a currency update and fetches again. When an update
 * finds no change, the listener retries on a timer whose delays come from ExpTimerConfig, which
 * activityOnResult resets and showOfferwall uses up.
 */
package com.sysafen.thirdparty.offerwall;

import android.app.Activity;
import android.content.Intent;

import co.enhance.core.DataConsent;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.OfferwallSdk;
import com.sysafen.thirdparty.common.CommonFyberDirect;
import com.fyber.ads.AdFormat;
import com.fyber.requesters.OfferWallRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;

import java.util.Timer;
import java.util.TimerTask;

public class OfferwallFyberDirect extends OfferwallSdk {
    @Override
    protected void onDataConsentStatusChange(DataConsent.Status oldStatus, DataConsent.Status newStatus) {
    }

    @Override
    public boolean requiresDataConsent() {
        // Consent answers come from the shared CommonFyberDirect instance rather than being fixed
        // in this adapter.
        return CommonFyberDirect.getInstance().requiresDataConsent();
    }

    @Override
    public boolean autoConfirmDataConsentOptIn() {
        return CommonFyberDirect.getInstance().autoConfirmDataConsentOptIn();
    }

    @Override
    public DataConsent.Type getRecommendedDataConsentType() {
        return CommonFyberDirect.getInstance().getRecommendedDataConsentType();
    }

    @Override
    public String getSdkId() {
        return "fyber_direct";
    }

    @Override
    public String getSdkName() {
        return "Fyber";
    }

    @Override
    public String getSdkVersion() {
        return "9.0.0";
    }

    /**
     * Request code passed to startActivityForResult in showOfferwall; activityOnResult only
     * handles results that carry this same code.
     */
    private final int OFFER_WALL_REQUEST_CODE = 9560;
    /**
     * Receives the results of currency updates requested with the OFFERWALL source;
     * initializeSdkImpl registers it with CommonFyberDirect.
     */
    private CommonFyberDirect.VirtualCurrencyResultListener virtualCurrencyResultListener = new CommonFyberDirect.VirtualCurrencyResultListener() {
        @Override
        public void onVirtualCurrenctGranded(int deltaOfCoins) {
            logDebug("onVirtualCurrenctGranded [coins: " + deltaOfCoins + "]");
            // Forwards the change in coins reported by the update to the app through Enhance.
            Enhance.dispatchCurrentyGrantedEventToApp(deltaOfCoins);
        }

        @Override
        public void onVirtualCurrencyNotChanged(CommonFyberDirect.VirtualCurrencyRequestSource requestSource) {
            logDebug("onVirtualCurrencyNotChanged [requestSource: " + requestSource + "]");
            try {
                // A retry is scheduled only for offer wall requests, only while the timer config
                // has steps left, and only when no retry is already pending, so repeated no-change
                // results never stack timers.
                if (requestSource == CommonFyberDirect.VirtualCurrencyRequestSource.OFFERWALL && m_timerConfig.hasNextStep()
                        && m_currencyTimer == null && CommonFyberDirect.getInstance() != null) {
                    // The task cancels its own Timer through this local rather than through the
                    // field, which showOfferwall may have cleared in the meantime.
                    final Timer timer = new Timer();
                    // A non-null field marks a pending retry; it is both the guard checked above
                    // and what showOfferwall cancels.
                    m_currencyTimer = timer;
                    long delay = m_timerConfig.getNextDelayValue();
                    logDebug("delay next check with " + delay + "ms");
                    m_currencyTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Cancelling the one-shot Timer ends its background thread, and
                            // clearing the field lets the next no-change result schedule another
                            // retry.
                            timer.cancel();
                            m_currencyTimer = null;

                            // A TimerTask runs on the Timer thread, so the update is posted to the
                            // UI thread of the foreground activity; with no foreground activity
                            // this retry is dropped.
                            Activity activity = Enhance.getForegroundActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            CommonFyberDirect.getInstance().updateVirtualCurrency(CommonFyberDirect.VirtualCurrencyRequestSource.OFFERWALL);
                                        } catch (Exception e) {
                                            logError("exception in Fyber: " + e.toString());
                                        } catch (Error e) {
                                            logError("error configuring Fyber: " + e.toString());
                                        }
                                    }
                                });
                            }
                        }
                    }, delay);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    };

    private OfferWallRequester offerWallRequester;
    /**
     * Intent delivered by onAdAvailable. A show does not clear it, so after a failed launch
     * showOfferwall can fall back to it.
     */
    private Intent adIntent;
    boolean m_isConfigured;
    /**
     * True between onAdAvailable and the next show or failed request; fetchAd skips requesting
     * while it is set.
     */
    boolean m_isReady;
    boolean m_initialized;
    private String m_advertisingId;
    /**
     * Pending currency retry timer, or null when none is scheduled.
     */
    private Timer m_currencyTimer;
    /**
     * Delay schedule for currency retries. initializeSdkImpl creates it and must run before
     * activityOnResult uses it.
     */
    private ExpTimerConfig m_timerConfig;

    @Override
    protected void initializeSdkImpl() {
        // Retries start at 5000 ms and double each time, for at most 7 steps: 5000, 10000, 20000,
        // 40000, 80000, 160000, 320000 ms.
        m_timerConfig = new ExpTimerConfig(5000, 2, 7);

        // Setup needs the metadata flag plus an existing, configured shared Fyber instance;
        // otherwise m_isConfigured stays false and every show fails.
        if (getBooleanMetadata("fgl.fyber_direct.offerwall.enabled")
                && CommonFyberDirect.getInstance() != null && CommonFyberDirect.getInstance().isConfigured()) {
            try {
                // Registered before the first request, so currency results for any offer wall
                // shown later reach this listener.
                CommonFyberDirect.getInstance().setOfferwallVCListener(virtualCurrencyResultListener);
                offerWallRequester = OfferWallRequester.create(new RequestCallback() {
                    @Override
                    public void onAdAvailable(Intent intent) {
                        logDebug("onAdAvailable");
                        m_isReady = true;
                        adIntent = intent;
                        onOfferwallReady();
                    }

                    @Override
                    public void onAdNotAvailable(AdFormat adFormat) {
                        logDebug("onAdNotAvailable");
                        // A missing offer wall and a failed request both clear readiness. Nothing
                        // here re-requests, so the next fetch comes from showOfferwall or
                        // activityOnResult.
                        m_isReady = false;
                        onOfferwallUnavailable();
                    }

                    @Override
                    public void onRequestError(RequestError requestError) {
                        logDebug("onRequestError");
                        m_isReady = false;
                        onOfferwallUnavailable();
                    }
                });
                offerWallRequester.closeOnRedirect(true);

                logDebug("configured");
                m_isConfigured = true;
                fetchAd();
            } catch (Exception e) {
                logDebug("exception configuring Fyber: " + e.toString());
                e.printStackTrace();
            } catch (Error e) {
                logDebug("error configuring Fyber: " + e.toString());
                e.printStackTrace();
            }
        } else {
            logDebug("offerwall not configured");
        }
    }

    /**
     * Requests a new offer wall unless one is already held; the result arrives through the
     * requester callbacks set up in initializeSdkImpl.
     */
    private void fetchAd() {
        try {
            if (m_isReady) return;

            if (offerWallRequester != null) {
                offerWallRequester.request(Enhance.getForegroundActivity());
            }
        } catch (Exception e) {
            logError("exception in Fyber: " + e.toString());
        } catch (Error e) {
            logError("error configuring Fyber: " + e.toString());
        }
    }

    @Override
    public boolean showOfferwall() {
        return showOfferwall(null);
    }

    @Override
    public boolean showOfferwall(String placement) {
        // Without a ready offer wall the call reports unavailability and returns false, but a
        // configured adapter also starts a new fetch so that a later call can succeed.
        if (!m_isConfigured || !m_isReady) {
            logDebug("not configured");
            if (m_isConfigured) fetchAd();
            onOfferwallUnavailable();
            return false;
        }


        try {
            // Opening the offer wall cancels any pending currency retry, and stop() uses up the
            // remaining steps so the listener schedules none until activityOnResult resets the
            // config.
            if (m_currencyTimer != null) {
                m_currencyTimer.cancel();
                m_currencyTimer = null;
                m_timerConfig.stop();
            }
        } catch (Exception e) {
            logError("exception showing Fyber ad: " + e.toString(), e);
        } catch (Error e) {
            logError("error showing Fyber ad: " + e.toString(), e);
        }

        try {
            logDebug("show");
            // Readiness is cleared and unavailability reported before the launch, so the same
            // offer wall is not offered again while it is open.
            m_isReady = false;
            onOfferwallShowing();
            onOfferwallUnavailable();

            // A null foreground activity throws here. The catch below then keeps the Intent ready
            // for another show and returns false.
            Enhance.getForegroundActivity().startActivityForResult(adIntent, this.OFFER_WALL_REQUEST_CODE);

            return true;
        } catch (Exception e) {
            logError("exception showing Fyber ad: " + e.toString(), e);
            // After a failed launch, a non-null adIntent makes the offer wall ready again.
            m_isReady = adIntent != null;
            if (m_isReady) onOfferwallReady(); else onOfferwallUnavailable();
            return false;
        } catch (Error e) {
            logError("error showing Fyber ad: " + e.toString(), e);
            m_isReady = adIntent != null;
            if (m_isReady) onOfferwallReady(); else onOfferwallUnavailable();
            return false;
        }

    }

    @Override
    public void forceHide() {

    }

    @Override
    public void activityOnResult(Activity activity, int requestCode, int resultCode, Intent data) {
        logDebug("activityOnResult [resultCode: " + resultCode + ", requestCode: " + requestCode + "]");
        super.activityOnResult(activity, requestCode, resultCode, data);
        // Results with other request codes are only passed to the superclass.
        if (requestCode == this.OFFER_WALL_REQUEST_CODE && CommonFyberDirect.getInstance() != null) {
            // The reset comes first so that a no-change answer to the update below starts retries
            // again from the 5000 ms delay.
            m_timerConfig.reset();

            onOfferwallCompleted();

            CommonFyberDirect.getInstance().updateVirtualCurrency(CommonFyberDirect.VirtualCurrencyRequestSource.OFFERWALL);


            // A new offer wall is fetched after each return; fetchAd skips this if one is still
            // ready.
            fetchAd();
        }
    }

    // Exponentially growing delays for repeated virtual currency checks.
    public class ExpTimerConfig {
        private long m_currentDelay = 0;
        private long m_initDelay = 0;
        private int m_delayMultiplier = 1;
        private int m_maxStepCount = 0;
        private int m_currentStep = 0;

        public ExpTimerConfig(long initDelay, int delayMultiplier, int stepCount) {
            m_initDelay = initDelay;
            m_delayMultiplier = delayMultiplier;
            m_maxStepCount = stepCount;
        }

        /**
         * Returns the initial delay on the first call after a reset and the previous delay times
         * the multiplier after that, counting one step each time. With 5000 and 2 the calls give
         * 5000, 10000, 20000.
         */
        public long getNextDelayValue() {
            if (!hasNextStep()) {
                logDebug("Next step shouldn't be called.");
            }
            m_currentStep++;
            if (m_currentDelay == 0) {
                m_currentDelay = m_initDelay;
            } else {
                m_currentDelay = m_currentDelay * m_delayMultiplier;
            }

            return m_currentDelay;
        }

        /**
         * Sets the step count to the maximum so hasNextStep returns false until reset. The current
         * delay is kept here, and reset clears it as well.
         */
        public void stop() {
            m_currentStep = m_maxStepCount;
        }

        public boolean hasNextStep() {
            // True while fewer than m_maxStepCount delays have been handed out; with 7 steps,
            // steps 0 through 6 give true.
            return m_currentStep + 1 <= m_maxStepCount;
        }

        public void reset() {
            m_currentDelay = 0;
            m_currentStep = 0;
        }
    }
}
