/* Stand-in for Play services' AppStateManager (the old cloud-save API; the real library is an AAR not served as a jar).
   Answers from the local store under <files dir>/play_games: state key N is the file appstate_N.data. */
package com.google.android.gms.appstate;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class AppStateManager {
    private static final String TAG = "AppStateManager";
    private static final int STATUS_INTERNAL_ERROR = 1;
    private static final int STATUS_STATE_KEY_NOT_FOUND = 2002;

    private AppStateManager() {
    }

    /**
     * Reads the file synchronously on the calling thread, so the result is already complete; the
     * real call loads from the cloud service asynchronously and may also report a conflict, which
     * this stub never does.
     */
    public static PendingResult<StateResult> load(GoogleApiClient client, int stateKey) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        File file = new File(new File(client.getContext().getFilesDir(), "play_games"), "appstate_" + stateKey + ".data");
        if (!file.exists()) {
            return new PendingResult<>(new StateResult(new Status(STATUS_STATE_KEY_NOT_FOUND, "No app state for key " + stateKey), null));
        }
        try {
            byte[] data = Files.readAllBytes(file.toPath());
            return new PendingResult<>(new StateResult(new Status(0), new StateLoadedResult(data)));
        } catch (IOException e) {
            Log.e(TAG, "could not read app state " + stateKey, e);
            return new PendingResult<>(new StateResult(new Status(STATUS_INTERNAL_ERROR, e.getMessage()), null));
        }
    }

    public static final class StateResult {
        private final Status mStatus;
        private final StateLoadedResult mLoadedResult;

        StateResult(Status status, StateLoadedResult loadedResult) {
            mStatus = status;
            mLoadedResult = loadedResult;
        }

        public Status getStatus() {
            return mStatus;
        }

        public StateLoadedResult getLoadedResult() {
            return mLoadedResult;
        }
    }

    public static final class StateLoadedResult {
        private final byte[] mLocalData;

        StateLoadedResult(byte[] localData) {
            mLocalData = localData;
        }

        public byte[] getLocalData() {
            return mLocalData;
        }
    }
}
