/*
 * Records whether any AerServ ad format is switched on in metadata, so that the AerServ ad classes
 * can check it before they set themselves up. The first instance constructed becomes the shared
 * instance returned by getInstance. Later instances read no metadata and stay unconfigured.
 */
package com.sysafen.thirdparty.common;

import com.sysafen.enhance.sdks.implementation.CommonSdk;
import com.sysafen.enhance.sdks.implementation.InterstitialAdSdk;
import com.sysafen.enhance.sdks.implementation.OverlayAdSdk;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;

public class CommonAerServDirect extends CommonSdk {

    public static final String SDK_NAME = "AerServ";
    public static final String SDK_VERSION = "2.43.0";
    public static final String SDK_ID = "aerserv_direct";

    /**
     * Set only by the first constructor call, and null until then, so callers of getInstance must
     * handle null.
     */
    private static CommonAerServDirect m_instance = null;

    private boolean m_configured = false;

    public CommonAerServDirect() {
        if (m_instance == null) {
            m_instance = this;

            boolean interstitials = InterstitialAdSdk.getBooleanMetadata("fgl.aerserv.interstitials_enable");
            boolean banners = OverlayAdSdk.getBooleanMetadata("fgl.aerserv.banner_enable");
            boolean rewarded = RewardedAdSdk.getBooleanMetadata("fgl.aerserv.rewarded_enable");

            // One enabled format (interstitial, banner or rewarded) is enough to mark the SDK as
            // configured.
            if (interstitials || banners || rewarded) {
                logDebug("initialize SDK");

                m_configured = true;
            } else {
                logDebug("not configured");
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

    public static CommonAerServDirect getInstance() {
        return m_instance;
    }
}
