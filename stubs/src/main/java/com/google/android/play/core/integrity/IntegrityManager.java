/* Stand-in for Play Integrity's IntegrityManager (the real library is an AAR not served as a jar).
   There is no Play Store here to vouch for the app, so every token request fails with PLAY_STORE_NOT_FOUND. */
package com.google.android.play.core.integrity;

import android.util.Log;

import com.google.android.gms.tasks.Task;

public class IntegrityManager {
    private static final String TAG = "IntegrityManager";
    private static final int PLAY_STORE_NOT_FOUND = -2;

    IntegrityManager() {
    }

    public Task<IntegrityTokenResponse> requestIntegrityToken(IntegrityTokenRequest request) {
        Log.w(TAG, "integrity token for project " + request.mCloudProjectNumber + " (nonce " + request.mNonce
                + ") not available: no Play Store on this device");
        Task<IntegrityTokenResponse> task = new Task<>();
        task.setException(new IntegrityServiceException(PLAY_STORE_NOT_FOUND,
                "Integrity API not available: no Play Store on this device"));
        return task;
    }
}
