/* Stand-in for Play Games services' SnapshotsClient (the real library is an AAR not served as a jar).
   The game only keeps it as its signed-in mark and does no I/O through it. */
package com.google.android.gms.games;

public class SnapshotsClient {
    SnapshotsClient() {
    }
}
