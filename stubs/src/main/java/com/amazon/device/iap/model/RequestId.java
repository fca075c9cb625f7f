/* Stand-in for the Amazon In-App Purchasing SDK's RequestId (the real SDK is a vendor jar not served by Maven). */
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {
    private final String mId = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return mId;
    }
}
