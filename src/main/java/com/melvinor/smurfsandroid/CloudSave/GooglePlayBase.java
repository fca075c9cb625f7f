/*
 * Manages Google Play Games sign-in for cloud saves. onCreate builds a sign-in client for games
 * sign-in plus the Drive app-folder scope. onResume tries a silent sign-in, and startSignInIntent
 * with onActivityResult run the interactive flow. Successful sign-ins pass through onConnected,
 * which for a newly seen account builds the SnapshotsClient and starts fetching the player's id
 * and name. Silent-sign-in failure and sign-out pass through onDisconnected, which drops that
 * client; isSignedIn and getSnapshotsClient both read it.
 */
package com.melvinor.smurfsandroid.CloudSave;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melvinor.smurfsandroid.R;
import com.melvinor.smurfsandroid.SmurfsAndroid;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClientStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.cyreria.Log;

public class GooglePlayBase
{
	private GoogleSignInClient mGoogleSignInClient;
	/**
	 * Request code passed to startActivityForResult; onActivityResult treats only a result
	 * carrying this code as a sign-in result.
	 */
	private final static int RC_SIGN_IN = 9001;
	GoogleSignInAccount mSignedInAccount = null;
	/**
	 * Non-null only while signed in: set by onAccountChanged and cleared by onDisconnected.
	 */
	private SnapshotsClient mSnapshotsClient = null;
	private String mPlayerId = "";
	private String mPlayerDisplayName = "";
	private Activity mParent;

	private final static String TAG = "[CloudSave]";

	public GooglePlayBase(Activity parent)
	{
		mParent = parent;
	}

    public void onCreate(Bundle savedInstanceState)
    {
        // With the amazonKindle flag set, no sign-in client is created; onResume checks the same
        // flag, so it never attempts a sign-in either.
        if (SmurfsAndroid.amazonKindle)
            return;

	    GoogleSignInOptions signInOptions =
			    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).
					    requestScopes(Drive.SCOPE_APPFOLDER).build();

	    mGoogleSignInClient = GoogleSignIn.getClient(mParent, signInOptions);
    }

    public void onResume()
    {
	    // Skips sign-in on that flag, or when the DisableGameCenterCloudSave option in the private
	    // Options preferences is true; a missing option counts as false.
	    if (    SmurfsAndroid.amazonKindle 
                || mParent.getSharedPreferences("Options", Context.MODE_PRIVATE).getBoolean("DisableGameCenterCloudSave", false))
        {
            return;
        }

        signInSilently();
    }

    public boolean isSignedIn()
	{ return mSnapshotsClient != null;
	}

    /**
     * Start a sign in activity.  To properly handle the result, call onActivityResult from
     * your Activity's onActivityResult function
     */
    public void startSignInIntent()
	{ mParent.startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
	}

    public void signInSilently()
	{
		Log.d(TAG, "signInSilently()");

		// The listener is tied to the activity, so it runs on the main thread and is removed once
		// the activity stops.
		mGoogleSignInClient.silentSignIn().addOnCompleteListener(mParent,
				new OnCompleteListener<GoogleSignInAccount>()
				{
					@Override
					public void onComplete(Task<GoogleSignInAccount> task)
					{
						if (task.isSuccessful())
						{
							Log.d(TAG, "signInSilently(): success");
							// onConnected runs first, so a newly seen account already has its
							// snapshots client when CloudSave is notified.
							onConnected(task.getResult());
							CloudSave.getInstance().onSignInSuccess();
						}
						else
						{
							Log.d(TAG, "signInSilently(): failure", task.getException());
							Exception e = task.getException();
							// Only an ApiException carries a Games status code worth logging;
							// every failure still ends in onDisconnected.
							if (e != null && e instanceof ApiException)
							{
								ApiException apiException = (ApiException) e;
								int status = apiException.getStatusCode();
								Log.d(TAG, GamesClientStatusCodes.getStatusCodeString(status) +
										" (status " + status + ").");
							}
							onDisconnected();
						}
					}
				});
	}

	public void signOut()
	{
		Log.d(TAG, "signOut()");

		mGoogleSignInClient.signOut().addOnCompleteListener(mParent,
				new OnCompleteListener<Void>()
				{
					@Override
					public void onComplete(Task<Void> task)
					{
						if (task.isSuccessful())
						{
							Log.d(TAG, "signOut(): success");
						}
						else
						{
							showErrorMsg(task.getException(), "signOut() failed!");
						}

						// The local client is dropped even when the sign-out call fails, so
						// isSignedIn reports false either way.
						onDisconnected();
					}
				});
	}

	public String getPlayerDisplayName()
	{ return mPlayerDisplayName;
	}

    public SnapshotsClient getSnapshotsClient()
	{ return mSnapshotsClient;
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returns true for the sign-in request code whether or not sign-in succeeded, marking the
		// result as consumed; any other code returns false so other handlers can take it.
		if (requestCode == RC_SIGN_IN)
		{
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			if (result.isSuccess())
			{
				onConnected(result.getSignInAccount());
			}
			else
			{
				String message = result.getStatus().getStatusMessage();
				// A missing or empty status message falls back to the generic signin_other_error
				// string before the dialog is shown.
				if (message == null || message.isEmpty())
				{
					message = mParent.getString(R.string.signin_other_error);
				}
				Log.d(TAG, "onActivityResult signIn failed. "+message);
				showSimpleDialog(message);
			}

			return true;
		}

		return false;
	}

	void showSimpleDialog(String message)
	{
		(new AlertDialog.Builder(mParent, R.style.MaterialAlertDialogStyle))
				.setMessage(message)
				.setNeutralButton(android.R.string.ok, null)
				.show();
	}

	private void showErrorMsg(Exception e, String prefix)
	{
		String errorString;

		// A failure that is not an ApiException reports status 0; the string resource receives
		// prefix, status and exception as its three format arguments.
		int status = 0;
		if (e instanceof ApiException)
		{
			ApiException apiException = (ApiException) e;
			status = apiException.getStatusCode();
		}

		errorString = mParent.getString(R.string.status_exception_error, prefix, status, e);

		showSimpleDialog(errorString);
	}

	private void onConnected(GoogleSignInAccount googleSignInAccount)
	{
		Log.d(TAG, "onConnected(): connected to Google APIs");
		// Compares by reference, so only a different account object rebuilds the clients and
		// restarts the player lookup.
		if (mSignedInAccount != googleSignInAccount)
		{
			mSignedInAccount = googleSignInAccount;

			// update the clients
			onAccountChanged(googleSignInAccount);
		}
	}

	private void onAccountChanged(GoogleSignInAccount googleSignInAccount)
	{
		mSnapshotsClient = Games.getSnapshotsClient(mParent, googleSignInAccount);
		// Cleared first so values from a previous account are not returned while the new lookup is
		// pending or after it fails.
		mPlayerId = "";
		mPlayerDisplayName = "";

		// fetch the current player's id and display name
		Games.getPlayersClient(mParent, googleSignInAccount).getCurrentPlayer()
				.addOnSuccessListener(new OnSuccessListener<Player>()
				{
					@Override
					public void onSuccess(Player player)
					{
						mPlayerId = player.getPlayerId();
						mPlayerDisplayName = player.getDisplayName();
					}
				}).addOnFailureListener(new OnFailureListener()
		{
			@Override
			public void onFailure(Exception e)
			{
				Log.e(TAG, "Could not get player name " + e.getMessage());
			}
		});

		Log.d(TAG,"Sign-in successful! Loading game state from cloud.");
	}

	private void onDisconnected()
	{
		Log.d(TAG, "onDisconnected()");
		mSnapshotsClient = null;
	}
}
