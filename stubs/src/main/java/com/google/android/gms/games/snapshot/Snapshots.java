/* Stand-in for Play Games services' Snapshots API (the real library is an AAR not served as a jar).
   Snapshots are kept in files under <files dir>/play_games, keyed by name; with one local store there are no conflicts. */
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

public class Snapshots {
    private static final String TAG = "Snapshots";
    private static final int STATUS_OK = 0;
    private static final int STATUS_INTERNAL_ERROR = 1;
    private static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;

    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfMissing) {
        File dir = folder(client);
        File data = new File(dir, "snapshot_" + name + ".data");
        try {
            if (!data.exists()) {
                if (!createIfMissing) {
                    return new PendingResult<>(new OpenSnapshotResult(new Status(STATUS_SNAPSHOT_NOT_FOUND, "No snapshot named " + name), null));
                }
                Snapshot created = new Snapshot(name, new byte[0], new SnapshotMetadata(null, 0, System.currentTimeMillis()));
                store(dir, created);
                Log.d(TAG, "created snapshot " + name);
                return new PendingResult<>(new OpenSnapshotResult(new Status(STATUS_OK), created));
            }
            JSONObject meta = new JSONObject(new String(Files.readAllBytes(new File(dir, "snapshot_" + name + ".json").toPath()), StandardCharsets.UTF_8));
            SnapshotMetadata metadata = new SnapshotMetadata(meta.optString("description", null),
                    meta.getLong("playedTimeMillis"), meta.getLong("lastModifiedTimestamp"));
            Snapshot snapshot = new Snapshot(name, Files.readAllBytes(data.toPath()), metadata);
            return new PendingResult<>(new OpenSnapshotResult(new Status(STATUS_OK), snapshot));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "could not open snapshot " + name, e);
            return new PendingResult<>(new OpenSnapshotResult(new Status(STATUS_INTERNAL_ERROR, e.getMessage()), null));
        }
    }

    public PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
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
            store(dir, snapshot);
            Log.d(TAG, "committed snapshot " + snapshot.mName + " (" + snapshot.mContents.mData.length + " bytes)");
            return new PendingResult<>(new CommitSnapshotResult(new Status(STATUS_OK)));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "could not commit snapshot " + snapshot.mName, e);
            return new PendingResult<>(new CommitSnapshotResult(new Status(STATUS_INTERNAL_ERROR, e.getMessage())));
        }
    }

    // Keeps the chosen snapshot as the stored one and opens it again.
    public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
        File dir = folder(client);
        snapshot.mMetadata.mLastModifiedTimestamp = System.currentTimeMillis();
        try {
            store(dir, snapshot);
        } catch (IOException | JSONException e) {
            Log.e(TAG, "could not keep snapshot " + snapshot.mName + " for conflict " + conflictId, e);
            return new PendingResult<>(new OpenSnapshotResult(new Status(STATUS_INTERNAL_ERROR, e.getMessage()), null));
        }
        return open(client, snapshot.mName, false);
    }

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

    // The metadata goes first: a data file only exists next to its metadata.
    private static void store(File dir, Snapshot snapshot) throws IOException, JSONException {
        SnapshotMetadata metadata = snapshot.mMetadata;
        JSONObject meta = new JSONObject()
                .put("description", metadata.mDescription)
                .put("playedTimeMillis", metadata.mPlayedTimeMillis)
                .put("lastModifiedTimestamp", metadata.mLastModifiedTimestamp);
        Files.write(new File(dir, "snapshot_" + snapshot.mName + ".json").toPath(), meta.toString().getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "snapshot_" + snapshot.mName + ".data").toPath(), snapshot.mContents.mData);
    }

    public static class OpenSnapshotResult {
        private final Status mStatus;
        private final Snapshot mSnapshot;

        OpenSnapshotResult(Status status, Snapshot snapshot) {
            mStatus = status;
            mSnapshot = snapshot;
        }

        public Status getStatus() {
            return mStatus;
        }

        public Snapshot getSnapshot() {
            return mSnapshot;
        }

        // One local store never conflicts.
        public Snapshot getConflictingSnapshot() {
            return null;
        }

        public String getConflictId() {
            return null;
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
