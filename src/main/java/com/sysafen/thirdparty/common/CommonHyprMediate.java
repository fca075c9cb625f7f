/*
 * Decides from metadata whether HyprMediate rewarded ads are on, then starts the HyprMediate SDK
 * once an advertising id arrives, and forwards every SDK callback to one listener set by the
 * rewarded ad code. The first constructed instance becomes the shared one and runs configure. A
 * later advertisingIdObtained call then runs initialize, which succeeds at most once. The listener
 * can be set at any time: callbacks that arrive while it is null are only logged, and
 * onSdkInitialized reaches it only if it was set before initialization finished.
 */
package com.sysafen.thirdparty.common;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.CommonSdk;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;
import com.draratix.mediate.HyprMediate;
import com.draratix.mediate.HyprMediateError;
import com.draratix.mediate.HyprMediateListener;
import com.draratix.mediate.HyprMediateReward;

public class CommonHyprMediate extends CommonSdk {

    public static final String SDK_NAME = "HyprMediate";
    public static final String SDK_VERSION = "1.4.0";
    public static final String SDK_ID = "hyprmediate";

    private static CommonHyprMediate m_instance = null;

    private boolean m_isConfigured = false;
    /**
     * Becomes true only after the SDK's initialize call returns without throwing, and it blocks
     * any further initialization when more ids arrive.
     */
    private boolean m_isInitialized = false;

    private String m_adverstisingId;
    private String apiToken;
    /**
     * May be null; each forwarding callback checks it at the moment the event arrives.
     */
    private AdListener rewardedListener;

    public CommonHyprMediate() {
        if (m_instance == null) {
            m_instance = this;

            configure();
        }
    }

    protected void configure() {
        // configure reads both keys through the overridable getters below, so a subclass can
        // change which metadata keys are used.
        apiToken = Enhance.getStringMetadata(getVarNameApiToken());

        // Both values are required: if the token is null, rewarded ads stay off even when the
        // enable flag is true.
        boolean rewarded = apiToken != null && RewardedAdSdk.getBooleanMetadata(getVarNameRewardedEnabled());

        if (rewarded) {
            Enhance.getForegroundActivity();

            try {
                // the SDK itself is initialized once an advertising id has been obtained
                logDebug("initialize SDK");

                // This flag only means that initialize may run later; no SDK call has been made
                // yet.
                m_isConfigured = true;
            } catch (Exception e) {
                logError("exception in HyprMediate: " + e.toString(), e);
            } catch (Error e) {
                logError("error in HyprMediate: " + e.toString(), e);
            }
        } else {
            logDebug("not configured");
        }
    }

    public String getVarNameRewardedEnabled() {
        return "fgl.hyprmediate.rewarded.enabled";
    }

    public String getVarNameApiToken() {
        return "fgl.hyprmediate.api_token";
    }

    /**
     * If the SDK call below throws, m_isInitialized stays false, so the next advertisingIdObtained
     * call retries with the new id. The stored id is overwritten before each attempt.
     */
    private void initialize(String adId) {
        if (m_isInitialized)
            return;

        m_adverstisingId = adId;

        try {
            // Every callback in this listener logs the event and then forwards it to whatever
            // rewardedListener is set at that moment, so a listener set after initialization still
            // receives later events.
            HyprMediate.getInstance().initialize(Enhance.getForegroundActivity(), apiToken, m_adverstisingId, new HyprMediateListener() {
                @Override
                public void hyprMediateCanShowAd(boolean b) {
                    logDebug("hyprMediateCanShowAd");
                    if (rewardedListener != null)
                        rewardedListener.hyprMediateCanShowAd(b);
                }

                @Override
                public void hyprMediateRewardDelivered(HyprMediateReward reward) {
                    logDebug("hyprMediateRewardDelivered");
                    if (rewardedListener != null)
                        rewardedListener.hyprMediateRewardDelivered(reward);
                }

                @Override
                public void hyprMediateErrorOccurred(HyprMediateError error) {
                    logDebug("hyprMediateErrorOccurred");
                    if (rewardedListener != null)
                        rewardedListener.hyprMediateErrorOccurred(error);
                }

                @Override
                public void hyprMediateStartedDisplaying() {
                    logDebug("hyprMediateStartedDisplaying");
                    if (rewardedListener != null)
                        rewardedListener.hyprMediateStartedDisplaying();
                }

                @Override
                public void hyprMediateFinishedDisplaying() {
                    logDebug("hyprMediateFinishedDisplaying");
                    if (rewardedListener != null)
                        rewardedListener.hyprMediateFinishedDisplaying();
                }
            });
            // onSdkInitialized fires once, right after a successful initialize, and only if a
            // listener is already set; a listener set later never receives it.
            m_isInitialized = true;
            if (rewardedListener != null)
                rewardedListener.onSdkInitialized();
        } catch (Exception e) {
            logError("exception in HyprMediate: " + e.toString(), e);
        } catch (Error e) {
            logError("error in HyprMediate: " + e.toString(), e);
        }
    }

    @Override
    public void advertisingIdObtained(String id) {
        // The base class handling runs first. The SDK is started only if configure succeeded;
        // otherwise the id is not used here.
        super.advertisingIdObtained(id);

        if (m_isConfigured)
            initialize(id);
    }

    @Override
    public boolean isConfigured() {
        return m_isConfigured;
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
    public String getSdkId() {
        return SDK_ID;
    }

    public static CommonHyprMediate getInstance() {
        return m_instance;
    }

    public void setRewardedListener(AdListener rewardedListener) {
        this.rewardedListener = rewardedListener;
    }

    /**
     * Adds to the SDK's listener a notification that initialization succeeded.
     */
    public interface AdListener extends HyprMediateListener {
        void onSdkInitialized();
    }
}
