/*
 * Authenticates with a JWT fixed in the configuration. Both authenticate and refreshAuthToken
 * return an already-completed future holding the token converted from that JWT, without using the
 * context's SDKs or the thread pool.
 */
package com.privonor.android.mobile;

import android.content.Context;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

final class AuthenticatorPrivonorWithJWT extends IAuthenticator {
    AuthenticatorPrivonorWithJWT(Config.Integration.Privonor.Authentication.ForJWT config) {
        jwt = config.getJwt();
    }

    private final JWT jwt;

    @Override
    public CompletableFuture<Either<BillingResult, AuthToken>> authenticate(Context context, ThreadPool threadPool) {
        return authenticateImpl(context);
    }

    @Override
    public boolean hasAuthTokenExpired(AuthToken authToken) {
        // The token is never reported as expired.
        return false;
    }

    @Override
    public Optional<AuthRefreshToken> allowsAuthTokenRefresh(AuthToken authToken) {
        // No refresh token is offered for a fixed JWT.
        return Optional.empty();
    }

    @Override
    public CompletableFuture<Either<BillingResult, AuthToken>> refreshAuthToken(
            AuthRefreshToken authRefreshToken, Context context, ThreadPool threadPool) {
        // The refresh token is ignored; the same JWT-derived token is returned again.
        return authenticateImpl(context);
    }

    private CompletableFuture<Either<BillingResult, AuthToken>> authenticateImpl(Context context) {
        return FutureUtils.completedAsRight(jwt.toAuthToken());
    }
}
