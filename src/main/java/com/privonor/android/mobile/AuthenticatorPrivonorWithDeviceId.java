/*
 * Authenticates with the XLogin SDK by device ID and turns its callbacks into a future. The
 * constructor builds the LoginConfig once. Each authenticate call re-initializes XLogin with that
 * config, starts device-ID authentication, and completes the future from the callbacks through
 * helpers inherited from the base class.
 */
package com.privonor.android.mobile;

import android.content.Context;

import com.privonor.android.login.LoginConfig;
import com.privonor.android.login.XLogin;
import com.privonor.android.login.callback.AuthViaDeviceIdCallback;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

final class AuthenticatorPrivonorWithDeviceId extends IAuthenticatorPrivonorWithOAuth2 {
    AuthenticatorPrivonorWithDeviceId(Config.Integration.Privonor.Authentication.ForOAuth2 config) {
        loginConfig = AuthUtilsPrivonor.makeLoginConfig(config);
    }

    private final LoginConfig loginConfig;

    @Override
    public CompletableFuture<Either<BillingResult, AuthToken>> authenticate(Context context, ThreadPool threadPool) {
        // Completed later from an SDK callback, or immediately if the setup below throws.
        final var future = new CompletableFuture<Either<BillingResult, AuthToken>>();
        try {
            // Times SDK initialization and then the start of authentication, logging each at debug
            // level.
            final var stopWatch = new StartStopWatch();
            XLogin.init(context, loginConfig);
            stopWatch.stop(false, "Initialized XLogin", Logger::debug);
            XLogin.authenticateViaDeviceId(new AuthViaDeviceIdCallback() {
                @Override
                public void onSuccess() {
                    Logger.verbose("Privonor authentication with device ID has completed");
                    // The inherited helper takes over completing the future with the current
                    // token.
                    completeFutureForCurrentAuthToken(future);
                }

                @Override
                public void onError(Throwable throwable, String errorDesc) {
                    // The SDK's error description is embedded in the message, and the throwable is
                    // passed on as well.
                    completeFutureForError(future,
                            String.format(Locale.getDefault(), "Privonor authentication with device ID has failed ('%s')", errorDesc),
                            throwable);
                }
            }, null);
            stopWatch.stop("Started XLogin authentication", Logger::debug);
        } catch (Exception e) {
            // Exceptions thrown synchronously by init or the authentication call complete the
            // future with an error instead of propagating, so callers always get the future back.
            completeFutureForError(future, "Failed to authenticate", e);
        }
        return future;
    }
}
