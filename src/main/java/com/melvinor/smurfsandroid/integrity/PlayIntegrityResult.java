/*
 * Holds one immutable snapshot of a Play Integrity request: its state, the reason and nonce it was
 * made with, the token on success, and the error code and message on failure. Instances come only
 * from the static factories. Each factory fixes which fields are set for its state and stamps the
 * wall-clock time of creation.
 */
package com.melvinor.smurfsandroid.integrity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Immutable data describing the last Play Integrity token request outcome.
 */
public final class PlayIntegrityResult {
    public enum State {
        NOT_AVAILABLE,
        NOT_REQUESTED,
        IN_PROGRESS,
        SUCCESS,
        ERROR
    }

    @NonNull
    private final State state;
    @Nullable
    private final String reason;
    @Nullable
    private final String nonce;
    @Nullable
    private final String token;
    private final long timestampMs;
    private final int errorCode;
    @Nullable
    private final String errorMessage;

    /**
     * Private so every instance goes through a factory; fields that do not apply to a state are
     * null, and errorCode is 0 outside ERROR.
     */
    private PlayIntegrityResult(@NonNull State state,
                                @Nullable String reason,
                                @Nullable String nonce,
                                @Nullable String token,
                                long timestampMs,
                                int errorCode,
                                @Nullable String errorMessage) {
        this.state = state;
        this.reason = reason;
        this.nonce = nonce;
        this.token = token;
        this.timestampMs = timestampMs;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @NonNull
    public static PlayIntegrityResult notAvailable(@NonNull String reason) {
        // No nonce is set because no request is made in this state.
        return new PlayIntegrityResult(State.NOT_AVAILABLE, reason, null, null,
                System.currentTimeMillis(), 0, null);
    }

    @NonNull
    public static PlayIntegrityResult notRequested() {
        // Carries no reason or nonce; it is the value a client holds before any request.
        return new PlayIntegrityResult(State.NOT_REQUESTED, null, null, null,
                System.currentTimeMillis(), 0, null);
    }

    @NonNull
    public static PlayIntegrityResult inProgress(@NonNull String reason, @NonNull String nonce) {
        return new PlayIntegrityResult(State.IN_PROGRESS, reason, nonce, null,
                System.currentTimeMillis(), 0, null);
    }

    @NonNull
    public static PlayIntegrityResult success(@NonNull String reason,
                                              @NonNull String nonce,
                                              @NonNull String token) {
        // The only state that carries a token.
        return new PlayIntegrityResult(State.SUCCESS, reason, nonce, token,
                System.currentTimeMillis(), 0, null);
    }

    @NonNull
    public static PlayIntegrityResult error(@NonNull String reason,
                                            @NonNull String nonce,
                                            int errorCode,
                                            @Nullable String errorMessage) {
        // The only state whose errorCode and errorMessage come from the caller; the message may be
        // null.
        return new PlayIntegrityResult(State.ERROR, reason, nonce, null,
                System.currentTimeMillis(), errorCode, errorMessage);
    }

    @NonNull
    public State getState() {
        return state;
    }

    @Nullable
    public String getReason() {
        return reason;
    }

    @Nullable
    public String getNonce() {
        return nonce;
    }

    @Nullable
    public String getToken() {
        return token;
    }

    /**
     * Set from System.currentTimeMillis() when the factory ran, so for SUCCESS and ERROR it marks
     * when the request finished, not when it began.
     */
    public long getTimestampMs() {
        return timestampMs;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Nullable
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * IN_PROGRESS and every other state return false; only SUCCESS counts.
     */
    public boolean isSuccessful() {
        return state == State.SUCCESS;
    }
}
