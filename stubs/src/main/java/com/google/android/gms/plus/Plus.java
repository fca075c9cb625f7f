/* Stand-in for Play services' Plus account API (the real library is an AAR not served as a jar). */
package com.google.android.gms.plus;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {
    public static final Account AccountApi = new Account();

    private Plus() {
    }

    public static final class Account {
        private Account() {
        }

        // The local player's name, or null once the player has signed out.
        public String getAccountName(GoogleApiClient client) {
            if (client == null || !client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(client.getContext());
            return account == null ? null : account.getDisplayName();
        }
    }
}
