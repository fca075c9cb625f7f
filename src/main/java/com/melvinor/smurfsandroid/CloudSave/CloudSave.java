package com.melvinor.smurfsandroid.CloudSave;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.melvinor.smurfsandroid.R;
import com.melvinor.smurfsandroid.SmurfsAndroid;
import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.gms.plus.Plus;
import com.cyreria.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Singleton around one Google Play Games snapshot, identified by SNAPSHOT_NAME. Network work runs
 * in AsyncTasks. Results are delivered to mEventListener from onPostExecute, which runs on the UI
 * thread.
 */
public class CloudSave
{
	private static final String SNAPSHOT_NAME = "SmurfsAndroid-Cloud-Save"; // Identifier of the Google Play SavedGames Snapshot
	private static CloudSave instance = null;
	private int mResolveConflictAttempts;
	/**
	 * Set by load, preview, save and the resolve methods, and cleared when their task finishes.
	 * While it is set, those entry points refuse to start.
	 */
	private boolean mBusy;
	private boolean mLastLoadWasPreview;
	private boolean mHasPreviewedBaseSnapshot;
	private boolean mHasPreviewedModifiedSnapshot;
	private byte[] mLastLoadedData;
	private byte[] mLastConflictData;
	private String mLastConflictId;
	/**
	 * Points at either mLastLoadedSnapshot (base) or mLastConflictSnapshot (modified). Identity
	 * with mLastLoadedSnapshot decides which bytes are written and which result is reported.
	 */
	private Snapshot mSnapshotToResolveWith;
	private Snapshot mLastLoadedSnapshot; // Store the last Snapshot object we loaded, so we can alter it as necessary later after load is complete
	private Snapshot mLastConflictSnapshot; // Store the last Conflicted Snapshot object we loaded, so we can alter it as necessary later after conflict detected at load
	private long mLastLoadedSnapshotTimestamp; // Store timestamp of Last Loaded Snapshot
	private long mLastConflictSnapshotTimestamp; // Store timestamp of Last Conflict Snapshot
	/**
	 * Limits only the snapshot open calls. The migration and conflict-resolution awaits have no
	 * limit. This value is public and mutable.
	 */
	public static long TIMEOUT = 5000; // milliseconds, e.g. - 5 Seconds
	/**
	 * This request code identifies the saved-games UI result in the parent's onActivityResult.
	 */
	private static final int RC_SAVED_GAMES = 9009;
	/**
	 * Conflict resolution gives up once the counter reaches this value. The first, informative
	 * attempt resets the counter to 0 and each silent retry raises it first, so retries 1 to 9 run
	 * and the 10th returns, giving at most 10 attempts in all.
	 */
	private static final int CLOUD_SAVE_CONFLICT_RESOLUTION_ATTEMPTS = 10;
	private SmurfsAndroid mParent;
	private CloudSaveEventListener mEventListener;
	
	// Filepaths you can use to store whatever data you want after a load/preview/conflict of Cloud Saves
	public static final String CLOUD_SAVE_LOAD_FILEPATH = "cloudsave_load.smurfmap";
	public static final String CLOUD_SAVE_PREVIEW_FILEPATH = "cloudsave_preview.smurfmap";
	public static final String CLOUD_SAVE_CONFLICT_BASE_FILEPATH = "cloudsave_base.smurfmap";
	public static final String CLOUD_SAVE_CONFLICT_CONFLICT_FILEPATH = "cloudsave_conflict.smurfmap";
	
	public static final String TAG = "[CloudSave]";
	public static final String SAVE_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
	
	public enum CloudSaveErrorType
	{
		/**
		 * -1 sits outside the 0 to 12 range of real error codes, so receivers of getValue() can
		 * tell that no error has been set.
		 */
		None(-1), // Special value that means there is not yet an error set, they should ignore this
		ContentsUnavailable(0), // Snapshot was returned but contained no data.
		Conflict(1), // There was a conflict
		NotFound(2), // There was no Snapshot returned
		StateKeyNotFound(3),
		NoData(4), // The Snapshot has no data (never been written to)
		StaleData(5), // The Snapshot is stale
		ReconnectionRequired(6), // We need to re-connect
		Internal(7), // An error occurred attempting to load the Snapshot
		WriteFailure(8), // There was an error writing to the Snapshot
		ResolutionFailure(9), // Same as write but whilst resolving a conflict
		MigrationFailure(10), // State key migration failed
		LoadingFailure(11), // Loading where we were expecting some saved data but there was none
		NoLocalData(12); // Attempted to save but we have no local save data for our player
		
		private int mValue;
		
		CloudSaveErrorType(int value)
		{
			mValue = value;
		}
		
		public int getValue()
		{
			return mValue;
		}
	}
	
	public enum CloudSaveResolutionType
	{
		UsingBase,
		UsingModified
	}
	
	private CloudSave()
	{
		mBusy = false;
		mLastLoadWasPreview = false;
		mHasPreviewedBaseSnapshot = false;
		mHasPreviewedModifiedSnapshot = false;
		mLastLoadedSnapshot = null;
		mLastConflictSnapshot = null;
		mLastLoadedSnapshotTimestamp = 0;
		mLastConflictSnapshotTimestamp = 0;
		mResolveConflictAttempts = 0;
	}
	
	/**
	 * Synchronized so that two threads calling this at the same time cannot create two instances.
	 */
	public static synchronized CloudSave getInstance()
	{
		if (instance == null)
		{
			instance = new CloudSave();
		}
		return instance;
	}
	
	/**
	 * When shouldMigrate() is true, this copies the AppStateManager data into the snapshot in the
	 * background. Either way it ends with loadCloudDataIntoMemory. mBusy is not set, so this can
	 * overlap with other operations.
	 */
	private void migrateFromAppState()
	{
		if (shouldMigrate())
		{
			Log.d(TAG, " **** Migrating from AppStateManager **** ");
			
			AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>()
			{
				@Override
				protected Boolean doInBackground(Void... params)
				{
					Boolean result = true;
					
					// State key 0 is read. await() has no timeout here, so the background thread
					// blocks until the call returns.
					PendingResult<AppStateManager.StateResult> pendingResult = AppStateManager.load(getApiClient(), 0);
					AppStateManager.StateResult loadResult = pendingResult.await();
					
					if (!loadResult.getStatus().isSuccess())
					{
						Log.w("MigrateTest", "Could not load App State for migration.");
						result = false;
					}
					else // Migrate it over
					{
						byte[] data = loadResult.getLoadedResult().getLocalData();
						final int INITIAL_NUM_BLOCKS = 0;
						// The third argument creates the snapshot if it does not exist yet.
						Snapshots.OpenSnapshotResult snapshotOptionsResult = Games.Snapshots.open(getApiClient(), SNAPSHOT_NAME, true).await();
						
						if (!snapshotOptionsResult.getStatus().isSuccess())
						{
							Log.w("MigrateTest", "Could not open Snapshot for migration.");
							result = false;
						}
						else // We got the snapshot, now push to the cloud
						{
							Snapshot snapshot = snapshotOptionsResult.getSnapshot();
							
							snapshot.getSnapshotContents().writeBytes(data);
							
							Bitmap coverImage = BitmapFactory.decodeResource(mParent.getResources(), R.drawable.game_icon);
							
							SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
								.fromMetadata(snapshot.getMetadata()).setCoverImage(coverImage)
								.setDescription("Cloud Save")
								.setPlayedTimeMillis(INITIAL_NUM_BLOCKS).build();
							
							Snapshots.CommitSnapshotResult commitSnapshotResultRemote =
								Games.Snapshots.commitAndClose(getApiClient(), snapshot, metadataChange).await();
							
							if (!commitSnapshotResultRemote.getStatus().isSuccess())
							{
								Log.w("MigrateTest", "Failed to commit Snapshot.");
								result = false;
							}
						}
					}
					
					return result;
				}

				@Override
				protected void onPostExecute(Boolean result)
				{
					if (result)
					{
						Log.d("MigrateTest", "Cloud Save Success");
						if (mEventListener != null)
						{
							mEventListener.onCloudSaveMigrationSuccess();
						}
					}
					else
					{
						Log.e("MigrateTest", "Cloud Save Failure");
						if (mEventListener != null)
						{
							mEventListener.onCloudSaveMigrationFailure();
						}
					}
					
					loadCloudDataIntoMemory(); // We'd like to be prepared to be able to save immediately after the user performs some play.  Go ahead and load the Cloud Save into memory already and have it ready for whenever they save.
				}
				
			};
			task.execute();
		}
		else
		{
			loadCloudDataIntoMemory();
		}
	}
	
	/**
	 * True until the "hasMigratedCloudSave" flag is written, which happens after a successful
	 * migration.
	 */
	private boolean shouldMigrate()
	{
		boolean hasMigrated = SmurfsAndroid.CCsettings.getBoolean("hasMigratedCloudSave", false);
		return !hasMigrated;
	}
	
	protected GoogleApiClient getApiClient()
	{
		// Returns null until setParent is called, so isSignedIn() is false before that.
		return mParent == null ? null : mParent.getApiClient();
	}
	 
	public byte[] getConflictData()
	{
		return mLastConflictData;
	}
	
	public Snapshot getConflictSnapshot()
	{
		return mLastConflictSnapshot;
	}
	
	public long getConflictTimestamp()
	{
		return mLastConflictSnapshotTimestamp;
	}
	
	public byte[] getLoadedData()
	{
		return mLastLoadedData;
	}
	
	public Snapshot getLoadedSnapshot()
	{
		return mLastLoadedSnapshot;
	}
	
	public SmurfsAndroid getParent()
	{
		return mParent;
	}
	
	public long getSnapshotTimestamp()
	{
		return mLastLoadedSnapshotTimestamp;
	}
	
	public boolean hasPreviewedBaseSnapshot()
	{
		return mHasPreviewedBaseSnapshot;
	}
	
	public boolean hasPreviewedModifiedSnapshot()
	{
		return mHasPreviewedModifiedSnapshot;
	}
	
	protected boolean isSignedIn()
	{
		GoogleApiClient apiClient = getApiClient();
		return (apiClient != null && apiClient.isConnected());
	}
	
	// If there is an error, simply returns false and lets whoever is waiting for the event listener determine what happened
	public boolean load()
	{
		boolean result = false;
		if (!isSignedIn())
		{
			Log.w(TAG, "Not signed in with Google Play Services");
		}
		else if (mBusy)
		{
			Log.d(TAG, "CloudSave is busy...");
		}
		else
		{
			mBusy = true;
			mLastLoadWasPreview = false;
			Log.d(TAG, " **** Load from Google Play Services **** ");
			result = loadOrPreview();
		}
		return result;
	}
	
	// Silently opens the Cloud Save snapshot and keeps a reference to it, so a later save can write to it right away
	protected void loadCloudDataIntoMemory()
	{
		Log.d(TAG, " **** Preloading Cloud Save snapshot into memory so we can save to it **** ");
		
		AsyncTask<Void, Void, Snapshots.OpenSnapshotResult> task = new AsyncTask<Void, Void, Snapshots.OpenSnapshotResult>()
		{
			@Override
			protected Snapshots.OpenSnapshotResult doInBackground(Void... params)
			{
				Snapshots.OpenSnapshotResult snap = null;
				try
				{
					snap = Games.Snapshots.open(getApiClient(), SNAPSHOT_NAME, true).await(TIMEOUT, TimeUnit.MILLISECONDS);
					mLastLoadedSnapshot = snap.getSnapshot();
					Log.d(TAG, "Preloading Cloud Save snapshot was successful.");
				}
				catch (IllegalStateException e)
				{
					// Opening failed; report no result
				}
				
				return snap;
			}
		};
		task.execute();
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// *** IMPORTANT ***
	//	- isSignedIn() to make sure API client is connected
	protected boolean loadOrPreview()
	{
		boolean didLoad = false;
		if (!isSignedIn())
		{
			Log.w(TAG, "Not signed in with Google Play Services; cannot load or preview from Cloud.");
		}
		else
		{
			AsyncTask<Void, Void, Snapshots.OpenSnapshotResult> task = new AsyncTask<Void, Void, Snapshots.OpenSnapshotResult>()
			{
				@Override
				protected Snapshots.OpenSnapshotResult doInBackground(Void... params)
				{
					Snapshots.OpenSnapshotResult openSnapshotResult = null;
					try
					{
						openSnapshotResult = Games.Snapshots.open(getApiClient(), SNAPSHOT_NAME, true).await(TIMEOUT, TimeUnit.MILLISECONDS);
						mLastLoadedSnapshot = openSnapshotResult.getSnapshot();
						mLastLoadedData = null; // Clear existing snapshot data, if any, if we are successful at load attempt we will populate this
						
						if (mLastLoadedSnapshot != null)
						{
							mLastLoadedSnapshotTimestamp = mLastLoadedSnapshot.getMetadata().getLastModifiedTimestamp();
							Log.d(TAG, "Snapshot timestamp: " + mLastLoadedSnapshotTimestamp);
							
							try
							{
								mLastLoadedData = mLastLoadedSnapshot.getSnapshotContents().readFully();
								Log.d(TAG, "We have some Snapshot data.  Length: " + mLastLoadedData.length);
							}
							catch (IOException e)
							{
								Log.e(TAG, "There was an error reading Snapshot contents: " + e.getMessage());
							}
						}
						else
						{
							// A null result makes onPostExecute report an internal error instead
							// of switching on the status code.
							openSnapshotResult = null; // No Snapshot returned, treat as an error
						}
					}
					catch (IllegalStateException e)
					{
						openSnapshotResult = null;
					}
					
					return openSnapshotResult;
				}

				@Override
				protected void onPostExecute(Snapshots.OpenSnapshotResult openSnapshotsResult)
				{
					// mBusy is cleared before any listener call, so a listener may start another
					// load, preview, save or resolve from inside its callback.
					mBusy = false;
					
					if (openSnapshotsResult != null)
					{
						int status = openSnapshotsResult.getStatus().getStatusCode();
						
						Log.w(TAG, "Load or Preview Result: " + status + " | Status String: " + GamesStatusCodes.getStatusString(status));
						
						// Status codes are compared as raw numbers. Any code not listed here falls
						// through to the internal-error callback.
						switch (status)
						{
							case 0: // GamesStatusCodes.STATUS_OK
								if (!openSnapshotsResult.getStatus().isSuccess())
								{
									Log.e(TAG, "Error while loading: " + openSnapshotsResult.getStatus().getStatusCode());
								}
								Log.d(TAG, "Snapshot Status: OK");
								if (mEventListener != null)
								{
									mEventListener.onCloudSaveSnapshotLoadingSuccess();
								}
								
								// This reopens the snapshot in the background and replaces the
								// mLastLoadedSnapshot that was just loaded.
								loadCloudDataIntoMemory(); // We'd like to be prepared to be able to save immediately after the user performs some play.  Go ahead and load the Cloud Save into memory already and have it ready for whenever they save.
								break;
							case 2:  // GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED
								Log.d(TAG, "Snapshot Status: RECONNECTION REQUIRED");
								if (mEventListener != null)
								{
									mEventListener.onCloudSaveSnapshotReconnectionRequired();
								}
								break;
							case 3:
								Log.d(TAG, "Snapshot Status: STALE DATA");
								if (mEventListener != null)
								{
									mEventListener.onCloudSaveSnapshotStaleData();
								}
								break;
							case 4:
								Log.d(TAG, "Snapshot Status: NO DATA");
								if (mEventListener != null)
								{
									mEventListener.onCloudSaveSnapshotNoData();
								}
								break;
							case 4000:
								Log.d(TAG, "Snapshot status: NOT FOUND");
								if (mEventListener != null)
								{
									mEventListener.onCloudSaveSnapshotNotFound();
								}
								break;
							case 4004: // STATUS_SNAPSHOT_CONFLICT
								Log.d(TAG, "Snapshot Status: CONFLICT");
								
								// On a conflict, mLastLoadedSnapshot holds the snapshot returned
								// by the open. That object is treated as the base version, and
								// this one is the modified version. The conflict id is needed
								// later by resolveConflict. The preview flags are reset because
								// they belong to the earlier conflict.
								mLastConflictSnapshot = openSnapshotsResult.getConflictingSnapshot();
								mLastConflictData = null; // Clear existing data
								mLastConflictId = openSnapshotsResult.getConflictId();
								mHasPreviewedBaseSnapshot = mHasPreviewedModifiedSnapshot = false;
								
								mLastConflictSnapshotTimestamp = mLastConflictSnapshot.getMetadata().getLastModifiedTimestamp();
								Log.d(TAG, "Conflict timestamp: " + mLastConflictSnapshotTimestamp);
								
								try
								{
									mLastConflictData = mLastConflictSnapshot.getSnapshotContents().readFully();
									Log.d(TAG, "There is some conflict data.  Length: " + mLastConflictData.length);
								}
								catch (Exception e)
								{
									Log.e(TAG, "There was an error reading Conflicting Snapshot contents: " + e.getMessage());
								}
								
								if (mEventListener != null)
								{
									mEventListener.onCloudSaveSnapshotConflict();
								}
								break;
							default:
								Log.d(TAG, "Snapshot Status: ERROR");
								if (mEventListener != null)
								{
									mEventListener.onCloudSaveSnapshotInternalError();
								}
								break;
						}
					}
					else
					{
						Log.d(TAG, "Snapshot Status: ERROR");
						if (mEventListener != null)
						{
							mEventListener.onCloudSaveSnapshotInternalError();
						}
					}
					
				}
			};
			task.execute();
			didLoad = true;
		}
		return didLoad;
	}
	
	public void onSignInFailure()
	{
		Log.w(TAG, " **** onSignInFailure() **** ");
	}
	
	// Log current player's account name
	public void onSignInSuccess()
	{
		if (!isSignedIn())
		{
			Log.w(TAG, "Not signed in with Google Play Services");
		}
		else
		{
			Log.d(TAG, " **** onSignInSuccess() **** ");
			
			String accountName = Plus.AccountApi.getAccountName(getApiClient());
			Log.d(TAG, "Current Player's Account Name: " + accountName);
			
			// Before we do anything else, if they have data in the old AppState save it to a Snapshot
			migrateFromAppState();
		}
	}
	
	/**
	 * Same as load(), but marks the request as a preview through mLastLoadWasPreview. The loading
	 * work itself is shared with load().
	 */
	public boolean preview()
	{
		boolean didPreview = false;
		if (!isSignedIn())
		{
			Log.w(TAG, "Not signed in with Google Play Services");
		}
		else if (mBusy)
		{
			Log.d(TAG, "CloudSave is busy...");
		}
		else
		{
			mBusy = true;
			mLastLoadWasPreview = true;
			Log.d(TAG, " **** Preview from Google Play Services **** ");
			didPreview = loadOrPreview();
		}
		return didPreview;
	}
	
	// A preview that immediately returns
	public boolean previewBase()
	{
		boolean result = true;
		if (!isSignedIn())
		{
			Log.w(TAG, "Not signed in with Google Play Services");
			result = false;
		}
		else if (mBusy)
		{
			Log.d(TAG, "CloudSave is busy...");
			result = false;
		}
		else
		{
			Log.d(TAG, " **** Preview Base Snapshot from Google Play Services **** ");
			
			mHasPreviewedBaseSnapshot = true;
			if (mEventListener != null)
			{
				mEventListener.onCloudSaveConflictPreviewReady(CLOUD_SAVE_CONFLICT_BASE_FILEPATH);
			}
		}
		return result;
	}
	
	// A preview that immediately returns
	public boolean previewModified()
	{
		boolean result = true;
		if (!isSignedIn())
		{
			Log.w(TAG, "Not signed in with Google Play Services");
			result = false;
		}
		else if (mBusy)
		{
			Log.d(TAG, "CloudSave is busy...");
			result = false;
		}
		else
		{
			Log.d(TAG, " **** Preview Modified Snapshot from Google Play Services **** ");
			
			mHasPreviewedModifiedSnapshot = true;
			if (mEventListener != null)
			{
				mEventListener.onCloudSaveConflictPreviewReady(CLOUD_SAVE_CONFLICT_CONFLICT_FILEPATH);
			}
		}
		return result;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// *** IMPORTANT ***
	//	- isSignedIn() to make sure API client is connected
	// The informative attempt reports success/failure to the listener; retries (non-informative) are silent
	protected void resolveConflict(final boolean informative)
	{
		if (!isSignedIn())
		{
			Log.w(TAG, "Not signed in with Google Play Services");
		}
		else if (mSnapshotToResolveWith == null)
		{
			Log.e(TAG, "No Snapshot selected to resolve conflict with.");
		}
		else
		{
			if (informative)
			{
				// A new user choice starts the attempt count again from zero.
				mResolveConflictAttempts = 0;
			}
			else
			{
				++mResolveConflictAttempts;
				Log.w(TAG, "Attempt with conflict resolution.  Attempt #" + mResolveConflictAttempts);
				if (mResolveConflictAttempts >= CLOUD_SAVE_CONFLICT_RESOLUTION_ATTEMPTS)
				{
					// No task is started on this path, so mBusy is cleared here.
					if (mBusy) mBusy = false;
					Log.w(TAG, "We have tried " + mResolveConflictAttempts + " times to resolve conflict ... unresolvable?");
					return; // Give up trying to resolve
				}
			}
			
			AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>()
			{
				@Override
				protected Boolean doInBackground(Void... params)
				{
					boolean result = false;
					
					if (informative)
					{
						// Only on the initial attempt: write the data of the version the player selected into the Snapshot
						if (mSnapshotToResolveWith == mLastLoadedSnapshot)
						{
							mSnapshotToResolveWith.getSnapshotContents().writeBytes(mLastLoadedData);
						}
						else // mLastConflictSnapshot
						{
							mSnapshotToResolveWith.getSnapshotContents().writeBytes(mLastConflictData);
						}
					}
					
					Log.w(TAG, "Before resolveResult declaration");
					PendingResult<Snapshots.OpenSnapshotResult> pendingResult =
			            Games.Snapshots.resolveConflict(getApiClient(), mLastConflictId, mSnapshotToResolveWith);
					
					// This has no timeout, so the worker thread waits for as long as the call
					// takes.
					Snapshots.OpenSnapshotResult resolveResult = pendingResult.await();
					Log.w(TAG, "After resolveResult declaration");
					
					if (resolveResult == null)
					{
						Log.w(TAG, "resolveResult is null!");
					}
					
					if (resolveResult == null || !resolveResult.getStatus().isSuccess())
					{
						Log.w(TAG, "Could not resolve conflict because of reason: " + resolveResult.getStatus().getStatusCode() + " | " + resolveResult.getStatus().getStatusMessage() + " | Status String: " + GamesStatusCodes.getStatusString(resolveResult.getStatus().getStatusCode()));
					}
					else
					{
						result = true;
					}
					
					return result;
				}

				@Override
				protected void onPostExecute(Boolean result)
				{
					// mBusy is cleared before any retry, and resolveConflict(false) does not set
					// it again, so other operations can start between retries.
					mBusy = false;
					
					if (informative)
					{
						if (result)
						{
							if (mSnapshotToResolveWith == mLastLoadedSnapshot)
							{
								Log.d(TAG, "Successfully resolved conflict using Base Version");
								if (mEventListener != null)
								{
									mEventListener.onCloudSaveConflictResolutionSuccess(CloudSaveResolutionType.UsingBase);
								}
							}
							else
							{
								Log.d(TAG, "Successfully resolved conflict using Modified Version");
								if (mEventListener != null)
								{
									mEventListener.onCloudSaveConflictResolutionSuccess(CloudSaveResolutionType.UsingModified);
								}
							}
							
							loadCloudDataIntoMemory(); // Put the Cloud Save data that is now valid into memory
						}
						else
						{
							if (mSnapshotToResolveWith == mLastLoadedSnapshot)
							{
								Log.w(TAG, "Could not resolve conflict using Base Version");
							}
							else
							{
								Log.w(TAG, "Could not resolve conflict using Modified Version");
							}
							
							if (mEventListener != null)
							{
								mEventListener.onCloudSaveConflictResolutionFailure();
							}
							
							// Try to resolve again, just use the same option the user selected
							Log.w(TAG, "Attempt to resolve conflict again ... attempt: " + mResolveConflictAttempts);
							// The listener is told about the failure before the silent retries
							// start. A later retry that succeeds is only logged, so the listener
							// never hears about it.
							resolveConflict(false);
						}
					}
					else // if (!informative)
					{
						if (result)
						{
							Log.d(TAG, "Resolved conflict after " + mResolveConflictAttempts + " attempts.");
						}
						else
						{
							if (mSnapshotToResolveWith == mLastLoadedSnapshot)
							{
								Log.w(TAG, "Could not resolve conflict using Base Version");
							}
							else
							{
								Log.w(TAG, "Could not resolve conflict using Modified Version");
							}
							
							// Try to resolve again, just use the same option the user selected
							Log.w(TAG, "Attempt to resolve conflict again ... attempt: " + mResolveConflictAttempts);
							resolveConflict(false);
						}
					}
				}
				
			};
			task.execute();
		}
	}

	public boolean resolveUsingBaseVersion()
	{
		boolean result = false;
		if (!isSignedIn())
		{
			Log.w(TAG, "Not signed in with Google Play Services");
		}
		else if (mBusy)
		{
			Log.d(TAG, "CloudSave is busy...");
		}
		else
		{
			mBusy = true;
			
			// A conflict must have been recorded by loadOrPreview before it can be resolved. mBusy
			// is rolled back when there is none.
			if (mLastConflictSnapshot == null)
			{
				Log.w(TAG, "There are no pending Snahpshot conflicts, cannot resolve.");
				mBusy = false;
			}
			else
			{
				Log.d(TAG, " **** Resolve Conflict using Base Version Google Play Services **** ");
				// The base version is the snapshot that was stored by the open which reported the
				// conflict.
				mSnapshotToResolveWith = mLastLoadedSnapshot;
				resolveConflict(true);
				result = true;
			}
		}
		return result;
	}
	
	public boolean resolveUsingModifiedVersion()
	{
		boolean result = false;
		if (!isSignedIn())
		{
			Log.w(TAG, "Not signed in with Google Play Services");
		}
		else if (mBusy)
		{
			Log.d(TAG, "CloudSave is busy...");
		}
		else
		{
			mBusy = true;
			
			if (mLastConflictSnapshot == null)
			{
				Log.w(TAG, "There are no pending Snahpshot conflicts, cannot resolve.");
				mBusy = false;
			}
			else
			{
				Log.d(TAG, " **** Resolve Conflict using Modified Version Google Play Services **** ");
				mSnapshotToResolveWith = mLastConflictSnapshot;
				resolveConflict(true);
				result = true;
			}
		}
		return result;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// *** IMPORTANT ***
	//	- isSignedIn() to make sure API client is connected
	public boolean save(final byte[] data, boolean force)
	{
		boolean didSave = false;
		if (!isSignedIn())
		{
			Log.w(TAG, "Not signed in with Google Play Services");
		}
		else if (mBusy)
		{
			Log.w(TAG, "CloudSave is busy...");
		}
		else if (data.length == 0)
		{
			Log.w(TAG, "Attempted to save to the Cloud with empty data.");
		}
		else
		{
			mBusy = true;
			Log.d(TAG, " **** Save to Google Play Services **** ");
			
			AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>()
			{
				@Override
				protected Boolean doInBackground(Void... params)
				{
					boolean result = false;
					
					// This handles the case where no preloaded snapshot is available, for example
					// when the preload after the previous save has not finished or has failed.
					if (mLastLoadedSnapshot == null)
					{
						try
						{
							Log.w(TAG, "Snapshot has not been loaded yet, let's load it so we can save to it ...");
							Snapshots.OpenSnapshotResult snap = Games.Snapshots.open(getApiClient(), SNAPSHOT_NAME, true).await(TIMEOUT, TimeUnit.MILLISECONDS);
							mLastLoadedSnapshot = snap.getSnapshot();
							Log.d(TAG, "Snapshot loaded, and we have a reference to save to");
						}
						catch (IllegalStateException e)
						{
							return false;
						}
					}
					
					if (mLastLoadedSnapshot == null)
					{
						result = false;
					}
					else
					{
						// Read the bytes from the last loaded snapshot, so we can check if there are any differences between it and what we're passing in - we don't want to write if no diff/change
						byte[] oldBytes;
						try
						{
							oldBytes = mLastLoadedSnapshot.getSnapshotContents().readFully();
						}
						catch (IOException e)
						{
							Log.e(TAG, e.getMessage());
							Games.Snapshots.discardAndClose(getApiClient(), mLastLoadedSnapshot);
							return false;
						}
						
						// Identical bytes skip the write and the commit, but the save still counts
						// as a success, so the listener gets onCloudSaveWriteSuccess.
						if (Arrays.equals(data, oldBytes))
						{
							Log.w(TAG, "Saving the SAME data to the Cloud that's already there...");
							Games.Snapshots.discardAndClose(getApiClient(), mLastLoadedSnapshot);
							result = true;
						}
						else // Data is not the same, so let's save it
						{
							mLastLoadedSnapshot.getSnapshotContents().writeBytes(data);
							
							// Finally write out the Metadata
							String descriptionStr = "Last saved: " + new SimpleDateFormat(SAVE_DATE_FORMAT).format(Calendar.getInstance().getTime());
						    SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
						            .setDescription(descriptionStr)
						            .build();
						    
						    result = Games.Snapshots.commitAndClose(getApiClient(), mLastLoadedSnapshot, metadataChange).await().getStatus().isSuccess();
						    Log.d(TAG, "Wrote new Snapshot data with description: \"" + descriptionStr + "\"");
						    
						}
					}
					
					return result;
				}

				@Override
				protected void onPostExecute(Boolean result)
				{
					if (result)
					{
						Log.d(TAG, "Successfully saved to Cloud.");
						if (mEventListener != null)
						{
							mEventListener.onCloudSaveWriteSuccess();
						}
					}
					else
					{
						Log.w(TAG, "Could not save to Cloud.");
						if (mEventListener != null)
						{
							mEventListener.onCloudSaveWriteFailure();
						}
					}
					
					// commitAndClose closes the snapshot, so the reference is dropped whether or
					// not the save succeeded. loadCloudDataIntoMemory then opens a fresh one.
					mLastLoadedSnapshot = null; // Wipe the data
					mBusy = false;
					
					// Since the save data no longer applies, we must load in the data again (in case of a second save) so that we can have a Snapshot handy for our next save ...
					loadCloudDataIntoMemory();
				}
				
			};
			task.execute();
			
			didSave = true;
		}
		return didSave;
	}
	
	public void setEventListener(CloudSaveEventListener eventListener)
	{
		mEventListener = eventListener;
	}
	
	public void setParent(SmurfsAndroid parent)
	{
		mParent = parent;
	}
	
	/**
	 * Shows at most 5 saves, with adding and deleting allowed. The result returns to the parent
	 * activity under RC_SAVED_GAMES. mParent must be set before this is called.
	 */
	public void showSavedGamesUI()
	{
		int maxNumberOfSavedGamesToShow = 5;
		final boolean allowAddBtn = true, allowDelete = true;
		String saveDialogText = "See My Saves";
		
		Intent savedGamesIntent = Games.Snapshots.getSelectSnapshotIntent(getApiClient(), saveDialogText, allowAddBtn, allowDelete, maxNumberOfSavedGamesToShow);
		mParent.startActivityForResult(savedGamesIntent, RC_SAVED_GAMES);
	}
	
	public boolean wasLastLoadPreview()
	{
		return mLastLoadWasPreview;
	}
}
