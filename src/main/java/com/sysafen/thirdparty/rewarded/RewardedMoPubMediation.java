/*
 * Variant of the rewarded adapter that uses the mediation common instance and, before every load,
 * hands a non-personalized-ads flag to mediation settings classes found by reflection.
 */
package com.sysafen.thirdparty.rewarded;

import android.os.Bundle;

import co.enhance.core.DataConsent;

import com.sysafen.enhance.Enhance;
import com.sysafen.thirdparty.common.CommonMoPub;
import com.sysafen.thirdparty.common.CommonMoPubMediation;

import java.lang.reflect.Method;

public class RewardedMoPubMediation extends RewardedMoPub {

    @Override
    protected void configureMediationSettings() {
        super.configureMediationSettings();

        // "1" when GDPR applies, else "0"; this is the default npa value.
        String isTreatedForDirectedAtChild = Enhance.getGdprApplies() ? "1" : "0";
        // Example: with GDPR applying, npa is "1" unless consent was opted in with type API, which
        // gives "0"; without GDPR it is "0" either way.
        String isTreatedForNonPersonalizedAds = (isDataConsentOptedIn() && getDataConsentGivenType() == DataConsent.Type.API) ? "0" : isTreatedForDirectedAtChild;

        Bundle extrasBundle = new Bundle();
        extrasBundle.putString("npa", isTreatedForNonPersonalizedAds);

        // Each class name is tried in turn; a missing class or method throws, the error is
        // swallowed and the next name is tried.
        String[] mediationSettingsArray = new String[]{"com.mopub.mobileads.enhance.CustomAdMobRewardedVideo$GooglePlayServicesMediationSettings", "com.mopub.mobileads.GooglePlayServicesRewardedVideo$GooglePlayServicesMediationSettings"};
        for (String mediationSettingsPath : mediationSettingsArray) {
            try {
                Class<?> classToBeReturned = Class.forName(mediationSettingsPath);
                Object instanceForMediationSettings = classToBeReturned.newInstance();
                Method methodToCall = classToBeReturned.getDeclaredMethod("setNpaBundle", Bundle.class);
                methodToCall.invoke(instanceForMediationSettings, extrasBundle);
            } catch (Exception | Error e) {
            }
        }
    }

    @Override
    protected CommonMoPub getCommonInstance() {
        return CommonMoPubMediation.getInstance();
    }

    @Override
    public String getSdkId() {
        return "mopub_mediation";
    }

    @Override
    public String getSdkName() {
        return "MoPub";
    }

    @Override
    public String getSdkVersion() {
        return "5.18.0";
    }

}
