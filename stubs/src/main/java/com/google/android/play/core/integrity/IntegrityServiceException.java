/* Stand-in for Play Integrity's IntegrityServiceException (the real library is an AAR not served as a jar). */
package com.google.android.play.core.integrity;

public class IntegrityServiceException extends Exception {
    private final int mErrorCode;

    IntegrityServiceException(int errorCode, String message) {
        super(errorCode + ": " + message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
