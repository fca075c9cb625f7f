/* Stand-in for Play Games services' Snapshot (the real library is an AAR not served as a jar). */
package com.google.android.gms.games.snapshot;

public class Snapshot {
    final String mName;
    final SnapshotContents mContents;
    final SnapshotMetadata mMetadata;
    // The stored version this snapshot was opened at; Snapshots.commitAndClose compares it with the stored one.
    long mVersion;

    Snapshot(String name, byte[] data, SnapshotMetadata metadata) {
        mName = name;
        mContents = new SnapshotContents(data);
        mMetadata = metadata;
    }

    public SnapshotContents getSnapshotContents() {
        return mContents;
    }

    public SnapshotMetadata getMetadata() {
        return mMetadata;
    }
}
