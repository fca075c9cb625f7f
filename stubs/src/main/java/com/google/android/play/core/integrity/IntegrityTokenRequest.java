/* Stand-in for Play Integrity's IntegrityTokenRequest (the real library is an AAR not served as a jar). */
package com.google.android.play.core.integrity;

public class IntegrityTokenRequest {
    final String mNonce;
    final long mCloudProjectNumber;

    private IntegrityTokenRequest(String nonce, long cloudProjectNumber) {
        mNonce = nonce;
        mCloudProjectNumber = cloudProjectNumber;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String mNonce;
        private long mCloudProjectNumber;

        private Builder() {
        }

        public Builder setNonce(String nonce) {
            mNonce = nonce;
            return this;
        }

        public Builder setCloudProjectNumber(long cloudProjectNumber) {
            mCloudProjectNumber = cloudProjectNumber;
            return this;
        }

        /**
         * Unlike the Play Integrity builder, which throws when no nonce was set, this stub builds
         * the request with a null nonce.
         */
        public IntegrityTokenRequest build() {
            return new IntegrityTokenRequest(mNonce, mCloudProjectNumber);
        }
    }
}
