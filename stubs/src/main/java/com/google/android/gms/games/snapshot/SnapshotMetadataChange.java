/* Stand-in for Play Games services' SnapshotMetadataChange (the real library is an AAR not served as a jar). */
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

/**
 * Carries only a description and played time, null meaning unchanged; the library's change can
 * also set a cover image and progress value.
 */
public class SnapshotMetadataChange {
    final String mDescription;
    final Long mPlayedTimeMillis;

    private SnapshotMetadataChange(String description, Long playedTimeMillis) {
        mDescription = description;
        mPlayedTimeMillis = playedTimeMillis;
    }

    public static final class Builder {
        private String mDescription;
        private Long mPlayedTimeMillis;

        public Builder() {
        }

        public Builder fromMetadata(SnapshotMetadata metadata) {
            mDescription = metadata.mDescription;
            mPlayedTimeMillis = metadata.mPlayedTimeMillis;
            return this;
        }

        // The local store keeps no cover image.
        public Builder setCoverImage(Bitmap coverImage) {
            return this;
        }

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public Builder setPlayedTimeMillis(long playedTimeMillis) {
            mPlayedTimeMillis = playedTimeMillis;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(mDescription, mPlayedTimeMillis);
        }
    }
}
