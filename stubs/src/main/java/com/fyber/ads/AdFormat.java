/* Stand-in for the Fyber SDK's AdFormat (the real SDK is not served by Maven Central). */
package com.fyber.ads;

import android.content.Intent;

public enum AdFormat {
    BANNER,
    INTERSTITIAL,
    OFFER_WALL,
    REWARDED_VIDEO;

    // The requesters of this stand-in put the format in the extra "AD_FORMAT" of the Intent they hand out.
    public static AdFormat fromIntent(Intent intent) {
        String name = intent != null ? intent.getStringExtra("AD_FORMAT") : null;
        return name != null ? valueOf(name) : null;
    }
}
