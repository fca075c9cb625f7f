/* Stand-in for Play services' GoogleApiAvailability (the real library is an AAR not served as a jar). */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    // 0 is ConnectionResult.SUCCESS: the Play services calls the game makes are served locally by these stand-ins.
    public int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
