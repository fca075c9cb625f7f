/*
 * Turns an authentication configuration into an authenticator and runs it. The result is either a
 * BillingResult error or an AuthPayload that wraps the new token together with the authenticator
 * that produced it. Configurations of any type other than the Privonor one become an
 * already-completed Left, with no authentication attempted. For the Privonor type, its fold picks
 * an authenticator class by variant.
 */
package com.privonor.android.mobile;

import android.content.Context;

import java.util.concurrent.CompletableFuture;

final class AuthenticatorFactory {
    public static CompletableFuture<Either<BillingResult, AuthPayload>> authenticate(
            IAuthentication authenticationConfig, Context context, ThreadPool threadPool) {
        // Only successful tokens are wrapped, through mapRight, on threadPool's executor; error
        // results pass through unchanged.
        return createAuthenticator(authenticationConfig)
                .fold(
                        error -> FutureUtils.completedAsLeft(error.toBillingResult()),
                        iAuthenticator -> iAuthenticator.authenticate(context, threadPool)
                                .thenApplyAsync(
                                        authenticateResult -> authenticateResult.mapRight(
                                                authToken -> AuthPayload.forNewToken(
                                                        new AuthenticatorWithToken(authToken, iAuthenticator))),
                                        threadPool.getExecutorService()));
    }

    private static Either<Error, IAuthenticator> createAuthenticator(IAuthentication authenticationConfig) {
        // Only Privonor authentication configs are supported; anything else becomes an error.
        if (authenticationConfig instanceof Config.Integration.Privonor.Authentication) {
            return Either.right(createAuthenticatorForPrivonor((Config.Integration.Privonor.Authentication)authenticationConfig));
        }
        return Either.left(Error.forMessage("Failed to create an authenticator for an unknown configuration"));
    }

    /**
     * One constructor reference per variant, in the order the config's fold expects its callbacks.
     */
    private static IAuthenticator createAuthenticatorForPrivonor(Config.Integration.Privonor.Authentication authenticationConfig) {
        return authenticationConfig.fold(
                AuthenticatorPrivonorWithDeviceId::new, AuthenticatorPrivonorWithJWT::new,
                AuthenticatorPrivonorWithAutoJWT::new, AuthenticatorPrivonorWithWidget::new,
                AuthenticatorPrivonorSocialWithOAuth2::new, AuthenticatorPrivonorSocial::new);
    }
}
