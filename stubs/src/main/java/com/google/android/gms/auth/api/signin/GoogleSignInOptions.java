/* Stand-in for Play services' GoogleSignInOptions (the real library is an AAR not served as a jar). */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DEFAULT_GAMES_SIGN_IN holds no scopes here, while the library's carries the games scope.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(new ArrayList<>());

    private final List<Scope> mScopes;

    private GoogleSignInOptions(List<Scope> scopes) {
        mScopes = scopes;
    }

    public static final class Builder {
        private final List<Scope> mScopes;

        public Builder(GoogleSignInOptions options) {
            mScopes = new ArrayList<>(options.mScopes);
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            mScopes.add(scope);
            mScopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new ArrayList<>(mScopes));
        }
    }
}
