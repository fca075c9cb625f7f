/* Stand-in for Play Games services' Snapshots API (the real library is an AAR not served as a jar).
   Snapshots are kept in files under <files dir>/play_games, keyed by name, with a version that each commit raises.
   A snapshot committed after another device committed a newer version is kept as the name's conflict: open answers
   STATUS_SNAPSHOT_CONFLICT with both snapshots until resolveConflict keeps the one it is given. */
package com.google.android.gms.games.snapshot;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * Works on this device's files instead of the Play Games server: open, commitAndClose and
 * resolveConflict finish under the object's lock before they return, and a conflict comes only
 * from the version check in commitAndClose.
 */
public class Snapshots {
    private static final String TAG = "Snapshots";
    private static final int STATUS_OK = 0;
    private static final int STATUS_INTERNAL_ERROR = 1;
    private static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;
    private static final int STATUS_SNAPSHOT_CONFLICT = 4004;
    private static final int STATUS_SNAPSHOT_CONFLICT_MISSING = 4006;

    public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfMissing) {
        File dir = folder(client);
        File data = new File(dir, "snapshot_" + name + ".data");
        try {
            if (!data.exists()) {
                if (!createIfMissing) {
                    return new PendingResult<>(new OpenSnapshotResult(new Status(STATUS_SNAPSHOT_NOT_FOUND, "No snapshot named " + name), null));
                }
                Snapshot created = new Snapshot(name, new byte[0], new SnapshotMetadata(null, 0, System.currentTimeMillis()));
                store(dir, "snapshot_" + name, created, 0, null);
                Log.d(TAG, "created snapshot " + name);
                return new PendingResult<>(new OpenSnapshotResult(new Status(STATUS_OK), created));
            }
            Snapshot snapshot = read(dir, "snapshot_" + name, name);
            if (new File(dir, "conflict_" + name + ".data").exists()) {
                Snapshot conflicting = read(dir, "conflict_" + name, name);
                // The conflicting copy takes the stored snapshot's version, so committing it after
                // open is a plain commit: with the store at 3 it writes version 4 instead of being
                // kept as a conflict again.
                conflicting.mVersion = snapshot.mVersion;
                return new PendingResult<>(new OpenSnapshotResult(new Status(STATUS_SNAPSHOT_CONFLICT, "Snapshot " + name + " has a conflict"),
                        snapshot, conflicting, meta(dir, "conflict_" + name).getString("conflictId")));
            }
            return new PendingResult<>(new OpenSnapshotResult(new Status(STATUS_OK), snapshot));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "could not open snapshot " + name, e);
            return new PendingResult<>(new OpenSnapshotResult(new Status(STATUS_INTERNAL_ERROR, e.getMessage()), null));
        }
    }

    public synchronized PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        File dir = folder(client);
        SnapshotMetadata metadata = snapshot.mMetadata;
        if (change.mDescription != null) {
            metadata.mDescription = change.mDescription;
        }
        if (change.mPlayedTimeMillis != null) {
            metadata.mPlayedTimeMillis = change.mPlayedTimeMillis;
        }
        metadata.mLastModifiedTimestamp = System.currentTimeMillis();
        try {
            if (!new File(dir, "snapshot_" + snapshot.mName + ".data").exists()) {
                return new PendingResult<>(new CommitSnapshotResult(new Status(STATUS_SNAPSHOT_NOT_FOUND, "No snapshot named " + snapshot.mName)));
            }
            long stored = meta(dir, "snapshot_" + snapshot.mName).optLong("version");
            // A snapshot opened at version 2 after another commit raised the store to 3 goes to
            // the conflict files, the stored snapshot stays as it was, and the call still answers
            // STATUS_OK.
            if (snapshot.mVersion != stored) {
                store(dir, "conflict_" + snapshot.mName, snapshot, snapshot.mVersion, UUID.randomUUID().toString());
                Log.d(TAG, "snapshot " + snapshot.mName + " opened at version " + snapshot.mVersion + " is behind version " + stored + ": kept as a conflict");
            } else {
                store(dir, "snapshot_" + snapshot.mName, snapshot, stored + 1, null);
                Log.d(TAG, "committed snapshot " + snapshot.mName + " (" + snapshot.mContents.mData.length + " bytes)");
            }
            return new PendingResult<>(new CommitSnapshotResult(new Status(STATUS_OK)));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "could not commit snapshot " + snapshot.mName, e);
            return new PendingResult<>(new CommitSnapshotResult(new Status(STATUS_INTERNAL_ERROR, e.getMessage())));
        }
    }

    // Nothing stays open between open and commit here, so a dropped snapshot leaves the stored one as it was.
    public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
        folder(client);
    }

    // Keeps the chosen snapshot as the stored one, drops the conflict and opens the snapshot again.
    public synchronized PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
        File dir = folder(client);
        File conflict = new File(dir, "conflict_" + snapshot.mName + ".data");
        snapshot.mMetadata.mLastModifiedTimestamp = System.currentTimeMillis();
        try {
            if (!conflict.exists() || !meta(dir, "conflict_" + snapshot.mName).getString("conflictId").equals(conflictId)) {
                return new PendingResult<>(new OpenSnapshotResult(new Status(STATUS_SNAPSHOT_CONFLICT_MISSING, "No conflict " + conflictId), null));
            }
            store(dir, "snapshot_" + snapshot.mName, snapshot, meta(dir, "snapshot_" + snapshot.mName).optLong("version") + 1, null);
            Files.delete(conflict.toPath());
            Files.delete(new File(dir, "conflict_" + snapshot.mName + ".json").toPath());
        } catch (IOException | JSONException e) {
            Log.e(TAG, "could not keep snapshot " + snapshot.mName + " for conflict " + conflictId, e);
            return new PendingResult<>(new OpenSnapshotResult(new Status(STATUS_INTERNAL_ERROR, e.getMessage()), null));
        }
        return open(client, snapshot.mName, false);
    }

    /**
     * The library's intent opens the saved-games list; this one only carries the arguments as
     * extras and reads no snapshot.
     */
    public Intent getSelectSnapshotIntent(GoogleApiClient client, String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        folder(client);
        return new Intent("com.google.android.gms.games.SELECT_SNAPSHOT")
                .putExtra("title", title)
                .putExtra("allowAddButton", allowAddButton)
                .putExtra("allowDelete", allowDelete)
                .putExtra("maxSnapshots", maxSnapshots);
    }

    private static File folder(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        File dir = new File(client.getContext().getFilesDir(), "play_games");
        dir.mkdirs();
        return dir;
    }

    private static JSONObject meta(File dir, String file) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(new File(dir, file + ".json").toPath()), StandardCharsets.UTF_8));
    }

    private static Snapshot read(File dir, String file, String name) throws IOException, JSONException {
        JSONObject meta = meta(dir, file);
        Snapshot snapshot = new Snapshot(name, Files.readAllBytes(new File(dir, file + ".data").toPath()), new SnapshotMetadata(
                meta.optString("description", null), meta.getLong("playedTimeMillis"), meta.getLong("lastModifiedTimestamp")));
        snapshot.mVersion = meta.optLong("version");
        return snapshot;
    }

    // The metadata goes first: a data file only exists next to its metadata.
    private static void store(File dir, String file, Snapshot snapshot, long version, String conflictId) throws IOException, JSONException {
        SnapshotMetadata metadata = snapshot.mMetadata;
        JSONObject meta = new JSONObject()
                .put("description", metadata.mDescription)
                .put("playedTimeMillis", metadata.mPlayedTimeMillis)
                .put("lastModifiedTimestamp", metadata.mLastModifiedTimestamp)
                .put("version", version)
                .put("conflictId", conflictId);
        Files.write(new File(dir, file + ".json").toPath(), meta.toString().getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, file + ".data").toPath(), snapshot.mContents.mData);
    }

    public static class OpenSnapshotResult {
        private final Status mStatus;
        private final Snapshot mSnapshot;
        private final Snapshot mConflictingSnapshot;
        private final String mConflictId;

        OpenSnapshotResult(Status status, Snapshot snapshot) {
            this(status, snapshot, null, null);
        }

        OpenSnapshotResult(Status status, Snapshot snapshot, Snapshot conflictingSnapshot, String conflictId) {
            mStatus = status;
            mSnapshot = snapshot;
            mConflictingSnapshot = conflictingSnapshot;
            mConflictId = conflictId;
        }

        public Status getStatus() {
            return mStatus;
        }

        public Snapshot getSnapshot() {
            return mSnapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return mConflictingSnapshot;
        }

        public String getConflictId() {
            return mConflictId;
        }
    }

    public static class CommitSnapshotResult {
        private final Status mStatus;

        CommitSnapshotResult(Status status) {
            mStatus = status;
        }

        public Status getStatus() {
            return mStatus;
        }
    }
}
