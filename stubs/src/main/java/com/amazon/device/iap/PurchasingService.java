/* Stand-in for the Amazon In-App Purchasing SDK's PurchasingService (the real SDK is a vendor jar not served by Maven).
   Nothing is sold here: no products, a purchase fails and there are no receipts; answers go to the registered listener on the main thread. */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class PurchasingService {
    private static final String TAG = "PurchasingService";
    private static final String LOCAL_USER_ID = "local-user";

    /**
     * Fixed to true here; in the Amazon SDK it reflects whether the app runs in sandbox mode.
     */
    public static final boolean IS_SANDBOX_MODE = true;

    private static PurchasingListener sListener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener listener) {
        sListener = listener;
    }

    /**
     * Always answers SUCCESSFUL with one fixed local user id, where the Amazon service reports the
     * signed-in Appstore user.
     */
    public static RequestId getUserData() {
        final RequestId requestId = new RequestId();
        final UserData userData = new UserData(LOCAL_USER_ID);
        post(listener -> listener.onUserDataResponse(
                new UserDataResponse(requestId, UserDataResponse.RequestStatus.SUCCESSFUL, userData)));
        return requestId;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId requestId = new RequestId();
        Log.d(TAG, "getPurchaseUpdates(reset=" + reset + "): no receipts");
        post(listener -> listener.onPurchaseUpdatesResponse(
                new PurchaseUpdatesResponse(requestId, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new ArrayList<>())));
        return requestId;
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId requestId = new RequestId();
        final ProductDataResponse response = new ProductDataResponse(requestId,
                ProductDataResponse.RequestStatus.SUCCESSFUL, new HashMap<>(), new HashSet<>(skus));
        Log.d(TAG, "getProductData: no products are sold here, " + response);
        post(listener -> listener.onProductDataResponse(response));
        return requestId;
    }

    public static RequestId purchase(String sku) {
        final RequestId requestId = new RequestId();
        Log.d(TAG, "purchase " + sku + ": failed, nothing is sold here");
        post(listener -> listener.onPurchaseResponse(
                new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.FAILED, null)));
        return requestId;
    }

    /**
     * Only logs here; the Amazon service records the fulfilment result for the receipt.
     */
    public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
        Log.d(TAG, "notifyFulfillment " + receiptId + " " + fulfillmentResult);
    }

    private interface Delivery {
        void to(PurchasingListener listener);
    }

    private static void post(final Delivery delivery) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // The listener is read when the message runs, not when it is posted, so a listener
            // registered in between still gets the answer.
            PurchasingListener listener = sListener;
            if (listener == null) {
                Log.w(TAG, "No PurchasingListener registered; response dropped");
                return;
            }
            delivery.to(listener);
        });
    }
}
