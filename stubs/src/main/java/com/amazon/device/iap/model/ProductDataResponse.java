/* Stand-in for the Amazon In-App Purchasing SDK's ProductDataResponse (the real SDK is a vendor jar not served by Maven).
   It names the request, its status, the products found (SKU to product) and the SKUs that are not available. */
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

public final class ProductDataResponse {
    public enum RequestStatus {
        SUCCESSFUL, FAILED, NOT_SUPPORTED
    }

    private final RequestId mRequestId;
    private final RequestStatus mRequestStatus;
    private final Map<String, Product> mProductData;
    private final Set<String> mUnavailableSkus;

    public ProductDataResponse(RequestId requestId, RequestStatus requestStatus, Map<String, Product> productData,
            Set<String> unavailableSkus) {
        mRequestId = requestId;
        mRequestStatus = requestStatus;
        mProductData = productData;
        mUnavailableSkus = unavailableSkus;
    }

    public RequestStatus getRequestStatus() {
        return mRequestStatus;
    }

    public Map<String, Product> getProductData() {
        return mProductData;
    }

    @Override
    public String toString() {
        return "ProductDataResponse(" + mRequestId + ", " + mRequestStatus + ", products: " + mProductData.keySet()
                + ", unavailable: " + mUnavailableSkus + ")";
    }
}
