/* Stand-in for Play services' GoogleSignInApi (the real library is an AAR not served as a jar). */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    private static final int SIGN_IN_CANCELLED = 12501;

    public GoogleSignInApi() {
    }

    // Answers from the account the sign-in intent holds; no intent (the player backed out) is a cancelled sign-in.
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(GoogleSignInClient.EXTRA_ACCOUNT_ID);
        if (id == null) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED));
        }
        if (GoogleSignIn.sAppContext != null) {
            GoogleSignIn.setSignedIn(GoogleSignIn.sAppContext, true);
        }
        return new GoogleSignInResult(new GoogleSignInAccount(id, data.getStringExtra(GoogleSignInClient.EXTRA_DISPLAY_NAME)), new Status(0));
    }
}
