/*
 * Connects the shared HyprMediate setup to the rewarded-ad interface. The constructor registers a
 * listener with the common instance only when metadata enables rewarded ads and the common setup
 * is configured. Once the listener hears that the SDK has initialized, fetchAd asks HyprMediate to
 * check inventory, either at once or after a Timer delay that hops onto the foreground activity's
 * UI thread. Inventory answers set m_isReady, which isAvailable and showRewardedAd read. A
 * negative answer or an ad error starts delayed retries, limited by a counter. When display ends,
 * any delivered reward is reported, completion is signalled and the next fetch is scheduled.
 */
package com.sysafen.thirdparty.rewarded;

import android.app.Activity;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;
import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardCallback;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardType;
import com.sysafen.thirdparty.common.CommonHyprMediate;
import com.draratix.mediate.HyprMediate;
import com.draratix.mediate.HyprMediateError;
import com.draratix.mediate.HyprMediateReward;

import java.util.Timer;
import java.util.TimerTask;

/**
 * HyprMediate rewarded ads.
 *
 */

public class RewardedHyprMediate extends RewardedAdSdk {
    /**
     * Set from each inventory answer and cleared when a show starts; it is the only readiness
     * check for showing and for isAvailable.
     */
    private boolean m_isReady;
    private boolean m_isShowing;
    /**
     * False while an inventory check is pending and true once an answer arrives, so
     * networkIsConnected does not start a second check over a pending one.
     */
    private boolean m_isStateKnown;
    /**
     * Set only by the SDK-initialized callback when configured; fetchAd does nothing until it is
     * true.
     */
    private boolean m_isInitialized;
    private boolean m_isConfigured;
    /**
     * Raised by the reward-delivery callback and cleared when display finishes, so each delivery
     * is reported once.
     */
    private boolean m_rewardWasGranted;
    private String m_advertisingId;
    /**
     * Reset to 0 at each show, then overwritten by the delivered reward amount.
     */
    private int m_rewardCount;

    protected CommonHyprMediate getCommonInstance() {
        return CommonHyprMediate.getInstance();
    }

    /**
     * Counts consecutive failed fetches; it returns to 0 only when inventory becomes available.
     */
    private int m_currentFetchTryCount = 0;
    /**
     * With 6 tries and a 5000 ms delay, an unbroken run of failures gives at most six retries,
     * each 5 s after the failure before it.
     */
    private int m_maxFetchTryCount = 6;
    private int m_nextFetchDelayTime = 5000;
    /**
     * Created by the first delayed fetchAd and reused for later fetches and for the post-display
     * task.
     */
    private Timer m_fetchDelayTimer;
    /**
     * Placement of the current show, reported if HyprMediate raises an ad error.
     */
    private Placement m_shownPlacement = Placement.NEUTRAL;

    // Retries fetching with a delay, up to the maximum number of attempts
    private void onFetchAdFailed() {
        // With the count at 5, 6 <= 6 allows a sixth retry; at 6, 7 > 6 stops retrying until a
        // successful check resets the count.
        if (m_currentFetchTryCount + 1 <= m_maxFetchTryCount) {
            m_currentFetchTryCount++;
            fetchAd(m_nextFetchDelayTime);
        }
    }

    private CommonHyprMediate.AdListener adListener = new CommonHyprMediate.AdListener() {
        @Override
        public void onSdkInitialized() {
            logDebug("Rewarded onSdkInitialized");
            // Initialization callbacks are ignored unless the constructor configured this object;
            // the flag must be set before fetchAd, which checks it.
            if (m_isConfigured) {
                m_isInitialized = true;
                fetchAd(2000);
            }
        }

        @Override
        public void hyprMediateStartedDisplaying() {}

        @Override
        public void hyprMediateCanShowAd(boolean b) {
            logDebug("Rewarded hyprMediateCanShowAd [" + b + "]");
            m_isReady = b;
            m_isStateKnown = true;
            if (b) {
                m_currentFetchTryCount = 0;
                onRewardedAdReady(Placement.ANY);
            } else {
                onRewardedAdUnavailable(Placement.ANY);
                onFetchAdFailed();
            }
        }

        @Override
        public void hyprMediateFinishedDisplaying() {
            logDebug("Rewarded hyprMediateFinishedDisplaying");
            // After a 200 ms wait the work moves to the UI thread; if there is no foreground
            // activity by then, no reward, completion or refetch happens.
            m_fetchDelayTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Activity activity = Enhance.getForegroundActivity();
                    if (activity != null)
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    // The reward is reported before completion, so listeners see
                                    // the grant first.
                                    if (m_rewardWasGranted) {
                                        m_rewardWasGranted = false;
                                        onRewardedAdGranted(m_rewardCount, RewardType.ITEM);
                                    }
                                    onRewardedAdCompleted();
                                    fetchAd(3000);
                                } catch (Exception e) {
                                    logError("exception in HyprMediate: " + e.toString());
                                } catch (Error e) {
                                    logError("error configuring HyprMediate: " + e.toString());
                                }
                            };
                        });
                }
            }, 200);
        }

        @Override
        public void hyprMediateRewardDelivered(HyprMediateReward hyprMediateReward) {
            logDebug("Rewarded hyprMediateRewardDelivered");
            m_rewardWasGranted = true;
            if (hyprMediateReward != null) {
                try {
                    // If the amount cannot be read, m_rewardCount keeps the 0 set when the show
                    // began.
                    m_rewardCount = (int) hyprMediateReward.virtualCurrencyAmount();
                } catch(Exception e) {
                    logError("Exception in reward", e);
                } catch(Error e){
                    logError("Error in reward", e);
                }
            }
        }

        @Override
        public void hyprMediateErrorOccurred(HyprMediateError hyprMediateError) {
            logDebug("Rewarded hyprMediateErrorOccurred");
            // Only AD_ERROR reports a failed show and retries; other error types are only logged.
            if (hyprMediateError.errorType() == HyprMediateError.ErrorType.AD_ERROR) {
                onRewardedAdFailedToShow(m_shownPlacement);
                onFetchAdFailed();
            }
        }
    };

    public RewardedHyprMediate() {
        CommonHyprMediate instance = getCommonInstance();

        // Requires a common instance, the rewarded-enabled metadata flag named by that instance,
        // and a configured common setup.
        if (getCommonInstance() != null && getBooleanMetadata(instance.getVarNameRewardedEnabled())
                && getCommonInstance().isConfigured()) {
            try {
                instance.setRewardedListener(adListener);
                logDebug("configured");
                m_isConfigured = true;

            } catch (Exception e) {
                logDebug("exception configuring HyprMediate: " + e.toString());
                e.printStackTrace();
            } catch (Error e) {
                logDebug("error configuring HyprMediate: " + e.toString());
                e.printStackTrace();
            }
        } else
            logDebug("interstitials not configured");
    }

    private void fetchAd(long delay) {
        logDebug("fetchAd [" + delay + "]");
        try {
            if (m_isInitialized) {
                // The state becomes unknown as soon as a check is requested, even one that is only
                // scheduled.
                m_isStateKnown = false;
                // A zero delay checks inventory on the current thread; every call in this class
                // passes 2000, 3000 or 5000, so the timer path is the one used.
                if(delay == 0){
                    HyprMediate.getInstance().checkInventory();
                }else {

                    if (m_fetchDelayTimer == null)
                        m_fetchDelayTimer = new Timer();
                    m_fetchDelayTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Activity activity = Enhance.getForegroundActivity();
                            // If no activity is in the foreground when the timer fires, the check
                            // is dropped and m_isStateKnown stays false, so networkIsConnected
                            // will not start another.
                            if (activity != null)
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        HyprMediate.getInstance().checkInventory();
                                    }
                                });
                        }
                    }, delay);
                }
            }
        }  catch (Exception e) {
            logError("exception in HyprMediate: " + e.toString());
        } catch (Error e) {
            logError("error configuring HyprMediate: " + e.toString());
        }
    }

    @Override
    public void showRewardedAd(RewardCallback callbacks, final Placement placement) {
        initCallbacks(callbacks, placement);
        if (m_isConfigured) {
            try {
                final Activity activity = Enhance.getForegroundActivity();
                // Showing needs both a foreground activity and a positive inventory answer;
                // otherwise the caller gets a failure for this placement.
                if (activity != null && m_isReady) {
                    logDebug("rewarded: show");
                    m_shownPlacement = placement;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                m_isShowing = true;
                                onRewardedAdShowing(placement);
                                // Readiness is cleared and unavailability announced before showAd,
                                // and it returns only through the next inventory check after
                                // display ends.
                                m_isReady = false;
                                m_rewardCount = 0;
                                onRewardedAdUnavailable(Placement.ANY);
                                HyprMediate.getInstance().showAd();
                            } catch (Exception e) {
                                logError("exception in HyprMediate: " + e.toString(), e);
                            } catch (Error e) {
                                logError("error in HyprMediate: " + e.toString(), e);
                            }
                        }
                    });
                } else {
                    logDebug("no rewarded ad is currently available");
                    onRewardedAdFailedToShow(placement);
                }
            } catch (Exception e) {
                logError("exception showing HyprMediate rewarded ad: " + e.toString(), e);
                onRewardedAdFailedToShow(placement);
            } catch (Error e) {
                logError("error showing HyprMediate rewarded ad: " + e.toString(), e);
                onRewardedAdFailedToShow(placement);
            }
        } else {
            logDebug("not configured");
            onRewardedAdFailedToShow(placement);
        }
    }

    @Override
    public void forceHide() {
    }

    @Override
    public void networkIsConnected() {
        if (m_isConfigured) {
            // Refetches only when the last answer has arrived and was negative, for example after
            // the retry limit ran out.
            if (m_isStateKnown) {
                if (!m_isReady) {
                    logDebug("networkIsConnected: load interstitial ad");
                    fetchAd(2000);
                }
            }
        }
    }

    @Override
    public boolean isAvailable(Placement placement) {
        try {
            if (m_isConfigured) {
                // The placement argument is ignored; readiness applies to all placements.
                return m_isReady;
            }
        } catch (Exception e) { }
        catch (Error e) { }
        return false;
    }

    @Override
    public String getSdkName() {
        return "HyprMediate";
    }

    @Override
    public String getSdkVersion() {
        return "1.4.0";
    }

    @Override
    public String getSdkId() {
        return "hyprmediate";
    }
}
