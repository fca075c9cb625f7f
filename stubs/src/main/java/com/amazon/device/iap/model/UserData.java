/* Stand-in for the Amazon In-App Purchasing SDK's UserData (the real SDK is a vendor jar not served by Maven). */
package com.amazon.device.iap.model;

public final class UserData {
    private final String mUserId;

    public UserData(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }
}
