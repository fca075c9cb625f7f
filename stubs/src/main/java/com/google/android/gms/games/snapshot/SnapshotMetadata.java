/* Stand-in for Play Games services' SnapshotMetadata (the real library is an AAR not served as a jar). */
package com.google.android.gms.games.snapshot;

public class SnapshotMetadata {
    String mDescription;
    long mPlayedTimeMillis;
    long mLastModifiedTimestamp;

    SnapshotMetadata(String description, long playedTimeMillis, long lastModifiedTimestamp) {
        mDescription = description;
        mPlayedTimeMillis = playedTimeMillis;
        mLastModifiedTimestamp = lastModifiedTimestamp;
    }

    public long getLastModifiedTimestamp() {
        return mLastModifiedTimestamp;
    }
}
