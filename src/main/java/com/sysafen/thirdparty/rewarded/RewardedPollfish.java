/*
 * Adapts Pollfish surveys to the RewardedAdSdk rewarded-ad interface. The constructor marks the
 * adapter configured only when metadata enables it, the shared CommonPollfish setup is configured
 * with an API key, and the shared active ad type is REWARDED. Surveys are requested by
 * re-initializing Pollfish with a parameter set that carries all the listeners; this happens on
 * each activity resume and after each close. The listeners update m_isReady on the SDK's callback
 * thread and post the matching notifications through CommonPollfish to the UI thread. Availability
 * is reported for both the ANY and SURVEY_PLACEMENT placements.
 */
package com.sysafen.thirdparty.rewarded;

import android.app.Activity;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;
import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardCallback;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardType;
import com.sysafen.thirdparty.common.CommonPollfish;
import com.pollfish.classes.SurveyInfo;
import com.pollfish.interfaces.PollfishClosedListener;
import com.pollfish.interfaces.PollfishCompletedSurveyListener;
import com.pollfish.interfaces.PollfishOpenedListener;
import com.pollfish.interfaces.PollfishReceivedSurveyListener;
import com.pollfish.interfaces.PollfishSurveyNotAvailableListener;
import com.pollfish.interfaces.PollfishUserNotEligibleListener;
import com.pollfish.interfaces.PollfishUserRejectedSurveyListener;
import com.pollfish.main.PollFish;

public class RewardedPollfish extends RewardedAdSdk {

    boolean m_isConfigured;
    boolean m_initialized;
    /**
     * Set by the received listener, cleared by the not-available and not-eligible listeners, and
     * also cleared on show and on resume; isAvailable and showRewardedAd read it.
     */
    boolean m_isReady;
    boolean m_isShowing;

    /**
     * Configuration is decided here in the constructor. If any check fails, the adapter stays
     * unconfigured: fetchAd then does nothing, and showRewardedAd only reports failure.
     */
    public RewardedPollfish() {

        if (!getBooleanMetadata("co.enhance.pollfish.rewarded.enabled") || CommonPollfish.getInstance() == null || !CommonPollfish.getInstance().isConfigured() || CommonPollfish.getInstance().getApiKey() == null) {
            logDebug("rewarded not configured");
            return;
        }

        try {
            // When the shared setup's active type is anything other than REWARDED, this adapter
            // logs it and stays unconfigured.
            if (CommonPollfish.getInstance().getActivePollfishAdType() != CommonPollfish.PollfishAdType.REWARDED) {
                logDebug("Can't initialize Pollfish REWARDED, because current active type is " + CommonPollfish.getInstance().getActivePollfishAdType());
            } else {
                logDebug("configured");
                m_isConfigured = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error er) {
            er.printStackTrace();
        }
    }

    @Override
    public boolean requiresDataConsent() {
        return CommonPollfish.getInstance().requiresDataConsent();
    }

    /**
     * A rejection is only logged; m_isReady and the reported availability keep their values.
     */
    private PollfishUserRejectedSurveyListener pollfishUserRejectedSurveyListener = new PollfishUserRejectedSurveyListener() {
        @Override
        public void onUserRejectedSurvey() {
            logDebug("onUserRejectedSurvey");
        }
    };

    private PollfishClosedListener pollfishClosedListener = new PollfishClosedListener() {
        @Override
        public void onPollfishClosed() {
            logDebug("onPollfishClosed");
            // Completion and the next survey request run on the UI thread in that order, so the
            // caller learns of the close before a new Pollfish initialization starts.
            CommonPollfish.getInstance().runPollfishEventOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        onRewardedAdCompleted();
                        fetchAd();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } catch (Error er) {
                        er.printStackTrace();
                    }
                }
            });
        }
    };

    private PollfishOpenedListener pollfishOpenedListener = new PollfishOpenedListener() {
        @Override
        public void onPollfishOpened() {
            logDebug("onPollfishOpened");
        }
    };

    private PollfishCompletedSurveyListener pollfishCompletedSurveyListener = new PollfishCompletedSurveyListener() {
        @Override
        public void onPollfishSurveyCompleted(SurveyInfo surveyInfo) {
            logDebug("onPollfishSurveyCompleted");
            // Only surveys with a positive reward value grant a reward; a survey with a value of 0
            // completes without onRewardedAdGranted.
            if (surveyInfo.getRewardValue() > 0) {
                CommonPollfish.getInstance().runPollfishEventOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Reported as 0 of type ITEM, whatever the survey's reward value was.
                            onRewardedAdGranted(0, RewardType.ITEM);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } catch (Error er) {
                            er.printStackTrace();
                        }
                    }
                });
            }
        }
    };

    private PollfishSurveyNotAvailableListener pollfishSurveyNotAvailableListener = new PollfishSurveyNotAvailableListener() {
        @Override
        public void onPollfishSurveyNotAvailable() {
            logDebug("onPollfishSurveyNotAvailable");
            // The flag changes at once on the callback thread while the notifications are posted
            // to the UI thread, so isAvailable can turn false before listeners hear of it.
            m_isReady = false;
            CommonPollfish.getInstance().runPollfishEventOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        onRewardedAdUnavailable(Placement.ANY);
                        onRewardedAdUnavailable(Placement.SURVEY_PLACEMENT);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } catch (Error er) {
                        er.printStackTrace();
                    }
                }
            });
        }
    };

    private PollfishReceivedSurveyListener pollfishReceivedSurveyListener = new PollfishReceivedSurveyListener() {
        @Override
        public void onPollfishSurveyReceived(SurveyInfo surveyInfo) {
            logDebug("onPollfishSurveyReceived");
            // Set before the ready notifications are posted, so isAvailable already returns true
            // when they run.
            m_isReady = true;
            CommonPollfish.getInstance().runPollfishEventOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        onRewardedAdReady(Placement.ANY);
                        onRewardedAdReady(Placement.SURVEY_PLACEMENT);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } catch (Error er) {
                        er.printStackTrace();
                    }
                }
            });
        }
    };

    private PollfishUserNotEligibleListener pollfishUserNotEligibleListener = new PollfishUserNotEligibleListener() {
        @Override
        public void onUserNotEligible() {
            logDebug("onUserNotEligible");
            // An ineligible user is handled like a missing survey: the flag drops and both
            // placements are reported unavailable.
            m_isReady = false;
            CommonPollfish.getInstance().runPollfishEventOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        onRewardedAdUnavailable(Placement.ANY);
                        onRewardedAdUnavailable(Placement.SURVEY_PLACEMENT);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } catch (Error er) {
                        er.printStackTrace();
                    }
                }
            });
        }
    };

    @Override
    public void showRewardedAd(final RewardCallback callbacks, final Placement placement) {
        initCallbacks(callbacks, placement);

        if (!m_isConfigured) {
            logDebug("not configured");
            onRewardedAdFailedToShow(placement);
            return;
        }

        try {
            Activity adActivity = Enhance.getForegroundActivity();

            // A missing foreground activity is reported like a missing survey, so PollFish.show()
            // is reached only with an activity and a received survey.
            if (adActivity == null || !m_isReady) {
                logDebug("no rewarded ad is currently available");

                onRewardedAdFailedToShow(placement);
                return;
            }

            logDebug("rewarded: show");
            // Readiness is cleared and both placements are reported unavailable before the survey
            // opens, so a second show request fails until a new survey is received.
            m_isReady = false;
            onRewardedAdUnavailable(Placement.ANY);
            onRewardedAdUnavailable(Placement.SURVEY_PLACEMENT);
            PollFish.show();
        } catch (Exception ex) {
            ex.printStackTrace();
            onRewardedAdFailedToShow(placement);
        } catch (Error er) {
            er.printStackTrace();
            onRewardedAdFailedToShow(placement);
        }
    }

    @Override
    public void forceHide() {
    }

    @Override
    public boolean isAvailable(Placement placement) {
        try {
            // Besides the adapter's own flags, Pollfish must report itself present. The requested
            // placement is ignored, and any throwable from the SDK yields false.
            return (m_isConfigured && m_isReady && PollFish.isPollfishPresent());
        } catch (Exception | Error ex) {
        }
        return false;
    }

    @Override
    public String getSdkName() {
        return "Pollfish";
    }

    @Override
    public String getSdkVersion() {
        return "5.1.0";
    }

    @Override
    public String getSdkId() {
        return "pollfish";
    }

    /**
     * On each resume, readiness is dropped and Pollfish re-initialized, so availability is rebuilt
     * from the next received, not-available or not-eligible callback.
     */
    @Override
    public void activityOnResume(Activity activity) {
        super.activityOnResume(activity);

        if (m_isConfigured) {
            m_isReady = false;
            fetchAd();
        }
    }

    /**
     * A load here means re-initializing Pollfish through the shared instance; unlike the DraraTix
     * adapter, there is no pending-request flag, so repeated calls each re-initialize.
     */
    private void fetchAd() {

        if (m_isConfigured) {
            CommonPollfish.getInstance().initPollfish(getPollfishParamsBuilder());
        }
    }

    /**
     * A new builder is made for each request with the shared API key and the same listener
     * instances, so callbacks from every initialization reach this adapter.
     */
    private PollFish.ParamsBuilder getPollfishParamsBuilder() {
        PollFish.ParamsBuilder paramsBuilder = new PollFish.ParamsBuilder(CommonPollfish.getInstance().getApiKey())
                .pollfishClosedListener(pollfishClosedListener)
                .pollfishOpenedListener(pollfishOpenedListener)
                .pollfishCompletedSurveyListener(pollfishCompletedSurveyListener)
                .pollfishSurveyNotAvailableListener(pollfishSurveyNotAvailableListener)
                .pollfishUserNotEligibleListener(pollfishUserNotEligibleListener)
                .pollfishReceivedSurveyListener(pollfishReceivedSurveyListener)
                .pollfishUserRejectedSurveyListener(pollfishUserRejectedSurveyListener);

        return paramsBuilder;
    }
}
