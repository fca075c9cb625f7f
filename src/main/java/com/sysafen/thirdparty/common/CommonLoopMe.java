/*
 * Decides whether LoopMe ads can run on this device. Devices below API level 19 are turned away.
 * Otherwise any one of three format flags enables the SDK, and the flag for loading video over a
 * cellular connection is read at the same time. The first instance constructed is kept as the
 * shared instance, and the LoopMe ad classes query it through getInstance, isConfigured and
 * canLoadVideoWhenCellular.
 */
package com.sysafen.thirdparty.common;

import android.os.Build;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.CommonSdk;
import com.sysafen.enhance.sdks.implementation.InterstitialAdSdk;
import com.sysafen.enhance.sdks.implementation.OverlayAdSdk;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;

public class CommonLoopMe extends CommonSdk {

    public static final String SDK_NAME = "LoopMe";
    public static final String SDK_VERSION = "5.2.8";
    public static final String SDK_ID = "loopme";

    /**
     * Null until the first constructor call; later instances leave it unchanged and stay
     * unconfigured.
     */
    private static CommonLoopMe m_instance = null;

    private boolean m_configured = false;
    /**
     * Assigned only on the configured path, so it stays false on old devices, when no format is
     * enabled, or after a failure.
     */
    private boolean loadVideoWhenCellular;

    public CommonLoopMe() {
        if (m_instance == null) {
            m_instance = this;

            try {
                // API 19 required
                if (Build.VERSION.SDK_INT < 19) {
                    logDebug("LoopMe requires at least Android 19 API version (Android 4.4.4), your API is: " + Build.VERSION.SDK_INT);
                } else {
                    boolean interstitials = InterstitialAdSdk.getBooleanMetadata("fgl.loopme.interstitials_enable");
                    boolean banners = OverlayAdSdk.getBooleanMetadata("fgl.loopme.banner_enable");
                    boolean rewarded = RewardedAdSdk.getBooleanMetadata("fgl.loopme.rewarded_enable");

                    if (interstitials || banners || rewarded) {
                        logDebug("initialize SDK");

                        // Read only after at least one format flag was found true.
                        loadVideoWhenCellular = Enhance.getBooleanMetadata("fgl.loopme.load_when_cellular");

                        m_configured = true;
                    } else {
                        logDebug("not configured");
                    }
                }
            } catch (Exception e) {
                logError("exception in LoopMe: " + e.toString(), e);
            } catch (Error e) {
                logError("error in LoopMe: " + e.toString(), e);
            }
        }
    }

    @Override
    public boolean isConfigured() {
        return m_configured;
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

    public static CommonLoopMe getInstance() {
        return m_instance;
    }

    /**
     * Returns false whenever the SDK is not configured, because the field is assigned only on that
     * path.
     */
    public boolean canLoadVideoWhenCellular() {
        return loadVideoWhenCellular;
    }
}
