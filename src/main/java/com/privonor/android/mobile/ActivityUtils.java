/*
 * Picks the payments activity configuration to launch by turning a requested one into the one that
 * BrowserUtils deduces the device can host. adjustForOptimalActivity replaces a null request with
 * a lazily built trusted-web-activity default and maps the request to an ActivityType through
 * convActivityToActivityType. It then asks BrowserUtils for the type to use and rebuilds the
 * configuration from the answer. System configurations skip all of this and are returned as given.
 */
package com.privonor.android.mobile;

import android.content.Context;

import com.privonor.android.payments.ui.ActivityType;
import com.privonor.android.payments.ui.utils.BrowserUtils;

public final class ActivityUtils {
    /**
     * Holder-class idiom: INSTANCE is built on the first call to getDefaultActivity, and the JVM's
     * class initialization makes that thread-safe without locking.
     */
    private static final class DefaultActivityHolder {
        public static final ConfigWithoutIntegration.Payments.Activity INSTANCE
                = ConfigWithoutIntegration.Payments.Activity.forTrustedWebActivity();
    }

    public static ConfigWithoutIntegration.Payments.Activity getDefaultActivity() {
        return DefaultActivityHolder.INSTANCE;
    }

    public static ConfigWithoutIntegration.Payments.Activity adjustForOptimalActivity(
            Context context, ConfigWithoutIntegration.Payments.Activity activity) {
        if (activity == null) {
            activity = getDefaultActivity();
        }
        if (!activity.isSystem()) {
            final ActivityType preferredActivityType = convActivityToActivityType(activity);
            ActivityType newActivityType;
            try {
                newActivityType = BrowserUtils.deduceActivityType(context, preferredActivityType);
            } catch (Exception e) {
                newActivityType = ActivityType.WEB_VIEW;
                Logger.errorD(
                        "Failed to deduce an activity type on the preferred configuration, falling back to `%s` (type=%s activity=%s)",
                        newActivityType, preferredActivityType, activity);
            }
            switch (newActivityType) {
                case WEB_VIEW:
                    activity = ConfigWithoutIntegration.Payments.Activity.forWebView();
                    break;
                case CUSTOM_TABS:
                    activity = ConfigWithoutIntegration.Payments.Activity.forCustomTabs();
                    break;
                case TRUSTED_WEB_ACTIVITY:
                    // A requested trusted-web-activity configuration is kept with its own
                    // settings. Only when the deduced type is TRUSTED_WEB_ACTIVITY but the request
                    // was something else is it swapped for the default; for example, a custom-tabs
                    // request upgraded to that type gets the default configuration.
                    if (!activity.isTrustedWebActivity()) {
                        activity = getDefaultActivity();
                    }
                    break;
            }
        }
        return activity;
    }

    /**
     * fold takes one callback per variant, and the first variant maps to null.
     * adjustForOptimalActivity only calls this for non-system configurations.
     */
    public static ActivityType convActivityToActivityType(ConfigWithoutIntegration.Payments.Activity activity) {
        return activity.fold(
                () -> null,
                () -> ActivityType.WEB_VIEW,
                () -> ActivityType.CUSTOM_TABS,
                trustedWebActivity -> ActivityType.TRUSTED_WEB_ACTIVITY);
    }
}
