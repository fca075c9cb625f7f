/*
 * Records whether AppNext interstitial or rewarded ads are switched on in metadata, so that the
 * AppNext ad classes can check it through the shared instance. The first instance constructed
 * becomes that shared instance, and later instances stay unconfigured.
 */
package com.sysafen.thirdparty.common;

import com.sysafen.enhance.sdks.implementation.CommonSdk;
import com.sysafen.enhance.sdks.implementation.InterstitialAdSdk;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;

public class CommonAppNext extends CommonSdk {

    public static final String SDK_NAME = "AppNext";
    public static final String SDK_VERSION = "2.2.1.464";
    public static final String SDK_ID = "appnext";

    /**
     * Null until the first constructor call, so getInstance can return null.
     */
    private static CommonAppNext m_instance = null;

    private boolean m_configured = false;

    public CommonAppNext() {
        if (m_instance == null) {
            m_instance = this;

            // Any Exception or Error raised while reading metadata is logged and leaves
            // m_configured false, so a failure turns AppNext off instead of escaping from the
            // constructor.
            try {
                boolean interstitials = InterstitialAdSdk.getBooleanMetadata("fgl.appnext.interstitials_enable");
                boolean rewarded = RewardedAdSdk.getBooleanMetadata("fgl.appnext.rewarded_enable");

                if (interstitials || rewarded) {
                    logDebug("initialize SDK");

                    m_configured = true;
                } else {
                    logDebug("not configured");
                }
            } catch (Exception e) {
                logError("exception in AppNext: " + e.toString(), e);
            } catch (Error e) {
                logError("error in AppNext: " + e.toString(), e);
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

    public static CommonAppNext getInstance() {
        return m_instance;
    }
}
