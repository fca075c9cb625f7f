/* Stand-in for Play Games services' SnapshotContents (the real library is an AAR not served as a jar).
   Holds the bytes of an open snapshot; Snapshots.commitAndClose writes them to the local store. */
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
    byte[] mData;

    SnapshotContents(byte[] data) {
        mData = data;
    }

    public byte[] readFully() throws IOException {
        return mData.clone();
    }

    public boolean writeBytes(byte[] content) {
        mData = content.clone();
        return true;
    }
}
