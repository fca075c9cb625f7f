/* Stand-in for the Amazon In-App Purchasing SDK's ProductDataResponse (the real SDK is a vendor jar not served by Maven).
   No caller reads it; it names the request and the SKUs that are not available here. */
package com.amazon.device.iap.model;

import java.util.Set;

public final class ProductDataResponse {
    private final RequestId mRequestId;
    private final Set<String> mUnavailableSkus;

    public ProductDataResponse(RequestId requestId, Set<String> unavailableSkus) {
        mRequestId = requestId;
        mUnavailableSkus = unavailableSkus;
    }

    @Override
    public String toString() {
        return "ProductDataResponse(" + mRequestId + ", unavailable: " + mUnavailableSkus + ")";
    }
}
