/* Stand-in for the game's copy of the in-app billing sample's IabResult (the sample is not in the repository). */
package com.melvinor.billing;

public class IabResult {
    private final int mResponse;
    private final String mMessage;

    // response is a Play billing response code; 0 means OK.
    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isFailure() {
        return mResponse != 0;
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
