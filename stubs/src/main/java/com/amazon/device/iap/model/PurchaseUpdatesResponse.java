/* Stand-in for the Amazon In-App Purchasing SDK's PurchaseUpdatesResponse (the real SDK is a vendor jar not served by Maven). */
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse {
    public enum RequestStatus {
        SUCCESSFUL, FAILED
    }

    private final RequestId mRequestId;
    private final RequestStatus mRequestStatus;
    private final List<Receipt> mReceipts;

    public PurchaseUpdatesResponse(RequestId requestId, RequestStatus requestStatus, List<Receipt> receipts) {
        mRequestId = requestId;
        mRequestStatus = requestStatus;
        mReceipts = receipts;
    }

    public RequestId getRequestId() {
        return mRequestId;
    }

    public RequestStatus getRequestStatus() {
        return mRequestStatus;
    }

    public List<Receipt> getReceipts() {
        return mReceipts;
    }
}
