/*
 * Requests Play Integrity tokens for one Google Cloud project number, with at most one request in
 * flight at a time. Each request gets a fresh random nonce and publishes an IN_PROGRESS result at
 * once. It later publishes SUCCESS with the token or ERROR with a code. Every published result is
 * stored as the latest and passed to the Listener, and completion callbacks run on the main
 * thread's executor.
 */
package com.melvinor.smurfsandroid.integrity;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityServiceException;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

import java.security.SecureRandom;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Helper responsible for generating nonces and requesting Play Integrity tokens.
 */
public final class PlayIntegrityClient {
    public interface Listener {
        void onResult(@NonNull PlayIntegrityResult result);
    }

    private static final int NONCE_RANDOM_BYTES = 32;

    private final IntegrityManager integrityManager;
    private final Executor callbackExecutor;
    private final long cloudProjectNumber;
    private final Listener listener;
    private final SecureRandom secureRandom = new SecureRandom();
    /**
     * Starts as NOT_REQUESTED, so getLatestResult never returns null before the first request.
     */
    private final AtomicReference<PlayIntegrityResult> latestResult =
            new AtomicReference<>(PlayIntegrityResult.notRequested());
    private final AtomicBoolean requestInProgress = new AtomicBoolean(false);

    public PlayIntegrityClient(@NonNull Context context, long cloudProjectNumber, @NonNull Listener listener) {
        Context appContext = context.getApplicationContext();
        this.integrityManager = IntegrityManagerFactory.create(appContext);
        this.cloudProjectNumber = cloudProjectNumber;
        this.listener = listener;
        this.callbackExecutor = ContextCompat.getMainExecutor(appContext);
    }

    @NonNull
    public PlayIntegrityResult getLatestResult() {
        return latestResult.get();
    }

    public void requestIntegrityToken(@NonNull String reason) {
        // A call made while a request is pending returns without publishing anything, so the
        // listener sees no result for that call.
        if (!requestInProgress.compareAndSet(false, true)) {
            return;
        }

        final String nonce = generateNonce(reason);
        // This result is published on the caller's thread, before the task completes.
        updateResult(PlayIntegrityResult.inProgress(reason, nonce));

        IntegrityTokenRequest request = IntegrityTokenRequest.builder()
                .setNonce(nonce)
                .setCloudProjectNumber(cloudProjectNumber)
                .build();

        Task<IntegrityTokenResponse> task = integrityManager.requestIntegrityToken(request);
        task.addOnSuccessListener(callbackExecutor, response -> {
            // The flag is cleared before the listener is notified, so onResult may start the next
            // request itself.
            requestInProgress.set(false);
            updateResult(PlayIntegrityResult.success(reason, nonce, response.token()));
        }).addOnFailureListener(callbackExecutor, error -> {
            requestInProgress.set(false);
            int code = extractErrorCode(error);
            updateResult(PlayIntegrityResult.error(reason, nonce, code, error.getMessage()));
        });
    }

    private void updateResult(@NonNull PlayIntegrityResult result) {
        latestResult.set(result);
        listener.onResult(result);
    }

    @NonNull
    private String generateNonce(@NonNull String reason) {
        byte[] nonceBytes = new byte[NONCE_RANDOM_BYTES];
        secureRandom.nextBytes(nonceBytes);
        // 32 random bytes encode to 44 URL-safe characters, the last being one '=' pad because 32
        // is not a multiple of 3.
        return Base64.encodeToString(nonceBytes, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    private int extractErrorCode(@NonNull Throwable error) {
        if (error instanceof IntegrityServiceException) {
            return ((IntegrityServiceException) error).getErrorCode();
        }
        // Any failure that is not an IntegrityServiceException is reported with code -100.
        return -100;
    }
}
