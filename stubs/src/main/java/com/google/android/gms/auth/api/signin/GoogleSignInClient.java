/* Stand-in for Play services' GoogleSignInClient (the real library is an AAR not served as a jar). */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

/**
 * Signs in one local account held as a shared-preferences flag, with no server contacted as the
 * library does: silentSignIn answers at once and fails with code 4 (SIGN_IN_REQUIRED) after
 * signOut.
 */
public class GoogleSignInClient {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";
    static final String EXTRA_ACCOUNT_ID = "account_id";
    static final String EXTRA_DISPLAY_NAME = "display_name";
    private static final String TAG = "GoogleSignInClient";
    private static final int SIGN_IN_REQUIRED = 4;

    private final Context mContext;

    GoogleSignInClient(Context context) {
        mContext = context.getApplicationContext();
    }

    // Holds the local player's account; handed back as the activity result, it is read by
    // Auth.GoogleSignInApi.getSignInResultFromIntent.
    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN)
                .putExtra(EXTRA_ACCOUNT_ID, GoogleSignIn.LOCAL_ID)
                .putExtra(EXTRA_DISPLAY_NAME, GoogleSignIn.LOCAL_NAME);
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        Task<GoogleSignInAccount> task = new Task<>();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mContext);
        if (account != null) {
            task.setResult(account);
        } else {
            Log.d(TAG, "silentSignIn: the player signed out");
            task.setException(new ApiException(new Status(SIGN_IN_REQUIRED, "The player signed out; sign-in required")));
        }
        return task;
    }

    public Task<Void> signOut() {
        GoogleSignIn.setSignedIn(mContext, false);
        Log.d(TAG, "signed out");
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }
}
