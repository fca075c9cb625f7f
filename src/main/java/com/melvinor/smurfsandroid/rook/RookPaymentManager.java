/*
 * Connects the game's store to the Rook payment SDK. It initializes the SDK lazily, answers
 * payment-method queries through SmurfsAndroid.onRookPaymentMethods, and runs at most one purchase
 * at a time. A purchase first fetches the payment options for the user and SKU, then picks the
 * Privonor option and launches it. The SDK reports the outcome through the RookPaymentListener
 * methods implemented here. The single activePurchase field links these steps: each result is
 * checked against it, and every final outcome clears it before posting to the caller's
 * PurchaseCallbacks on the UI thread.
 */
package com.melvinor.smurfsandroid.rook;

import android.text.TextUtils;
import android.util.Log;

import com.melvinor.smurfsandroid.SmurfsAndroid;

import de.bravelin.rooksdk.sdk.RookEnvironment;
import de.bravelin.rooksdk.sdk.RookPaymentListener;
import de.bravelin.rooksdk.sdk.RookSdk;
import de.bravelin.rooksdk.sdk.models.CustomValue;
import de.bravelin.rooksdk.sdk.models.Payment;
import de.bravelin.rooksdk.sdk.models.PaymentMethod;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

public final class RookPaymentManager implements RookPaymentListener {
    private static final String TAG = "RookPaymentManager";
    private static final String ROOK_BILLING_EMAIL_KEY = "rookBillingEmail";

    private final SmurfsAndroid activity;

    private RookSdk rookSdk;
    private RookEnvironment rookEnvironment;
    private boolean rookSandboxEnabled;
    /**
     * Holds the one purchase in progress. While it is non-null, startRookPurchase refuses new
     * purchases, and results are matched to it by reference.
     */
    private ActivePurchase activePurchase;

    public RookPaymentManager(SmurfsAndroid activity) {
        this.activity = activity;
    }

    /**
     * Returns at once when Rook is disabled; otherwise it only posts initialization to the UI
     * thread, so the SDK may not exist yet when this returns.
     */
    public void initialize() {
        if (!isRookEnabled()) {
            return;
        }
        activity.runOnUiThread(this::ensureInitialized);
    }

    /**
     * Always answers through SmurfsAndroid.onRookPaymentMethods with the same requestId: at once
     * with an empty array when disabled, otherwise after the UI-thread lookup finishes.
     */
    public void fetchPaymentMethods(final long requestId, final String userId) {
        if (!isRookEnabled()) {
            SmurfsAndroid.onRookPaymentMethods(requestId, new String[0], "Rook SDK disabled");
            return;
        }
        activity.runOnUiThread(() -> fetchPaymentMethodsInternal(requestId, userId));
    }

    /**
     * Clearing activePurchase first means any late SDK event for the dropped purchase finds no
     * active context and is only logged. The finally block resets the SDK state even if
     * deinitialize throws, so the next call can initialize again.
     */
    public void shutdown() {
        activePurchase = null;
        if (rookSdk == null) {
            return;
        }
        try {
            rookSdk.deinitialize();
        } catch (Throwable t) {
            Log.w(TAG, "Failed to deinitialize Rook SDK cleanly", t);
        } finally {
            rookSdk = null;
            rookEnvironment = null;
            rookSandboxEnabled = false;
        }
    }

    /**
     * Returns true only when the fetch was handed to the SDK, with the outcome arriving later
     * through callbacks. It returns false when Rook is disabled, callbacks is null, a purchase is
     * already pending, or no SDK could be obtained; in those cases no callback fires.
     */
    public boolean startRookPurchase(final int productIndex,
                                     final String sku,
                                     final String userId,
                                     final PurchaseCallbacks callbacks) {
        if (!isRookEnabled()) {
            return false;
        }
        if (callbacks == null) {
            return false;
        }
        if (activePurchase != null) {
            Log.w(TAG, "Rook purchase already in progress");
            return false;
        }

        final RookSdk sdk = requireSdk();
        if (sdk == null) {
            return false;
        }

        // Kept in a local so the async result can tell whether this purchase is still the current
        // one when it arrives.
        final ActivePurchase purchase = activePurchase = new ActivePurchase(productIndex, sku, callbacks);
        sdk.fetchPaymentsWithUserId(userId, sku, buildCustomParameters(), (payments, error) -> {
            handleJavaPaymentsResult(purchase, payments, error);
            return Unit.INSTANCE;
        });
        return true;
    }

    private boolean isRookEnabled() {
        return SmurfsAndroid.IsRookAndroidPaymentEnabled();
    }

    /**
     * Does nothing once an SDK exists. A failed init is logged and leaves rookSdk null, so a later
     * requireSdk call tries again.
     */
    private void ensureInitialized() {
        if (!isRookEnabled() || rookSdk != null) {
            return;
        }
        try {
            rookEnvironment = isDebugBuild() ? RookEnvironment.STAGING : RookEnvironment.PRODUCTION;
            rookSandboxEnabled = resolveSandboxEnabled();
            rookSdk = RookSdk.Companion.init(activity, rookEnvironment, rookSandboxEnabled, false);
            // Routes the SDK's success, cancel and error events to the listener methods below.
            rookSdk.setPaymentListener(this);
            Log.i(TAG, "Rook initialized with environment=" + rookEnvironment
                    + ", sandboxEnabled=" + rookSandboxEnabled);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to initialize Rook SDK", t);
        }
    }

    /**
     * Initializes on the calling thread if needed, unlike initialize, which posts to the UI
     * thread. Returns null when Rook is disabled or init failed.
     */
    private RookSdk requireSdk() {
        if (!isRookEnabled()) {
            return null;
        }
        ensureInitialized();
        return rookSdk;
    }

    private void fetchPaymentMethodsInternal(final long requestId, final String userId) {
        final RookSdk sdk = requireSdk();
        if (sdk == null) {
            SmurfsAndroid.onRookPaymentMethods(requestId, new String[0], "Rook SDK not initialized");
            return;
        }
        sdk.validateUser(userId, buildCustomParameters(), (methods, error) -> {
            handlePaymentMethodsResult(requestId, methods, error);
            return Unit.INSTANCE;
        });
    }

    /**
     * Builds the map sent with both validateUser and fetchPaymentsWithUserId. It reads
     * rookEnvironment and rookSandboxEnabled, so it reflects the last successful initialization.
     */
    private Map<String, CustomValue> buildCustomParameters() {
        Map<String, CustomValue> customParameters = new HashMap<>();
        customParameters.put("platform", new CustomValue.StringValue("Android"));
        if (!TextUtils.isEmpty("2.96.0")) {
            customParameters.put("game_version", new CustomValue.StringValue("2.96.0"));
        }
        // Sandbox purchases in production are billed to a fixed account
        if (rookEnvironment == RookEnvironment.PRODUCTION && rookSandboxEnabled) {
            final String sandboxEmail = "billing@sandbox.example".trim();
            if (!TextUtils.isEmpty(sandboxEmail)) {
                customParameters.put(ROOK_BILLING_EMAIL_KEY, new CustomValue.StringValue(sandboxEmail));
            }
        }
        return customParameters;
    }

    private void handleJavaPaymentsResult(final ActivePurchase purchase,
                                          final List<Payment> payments,
                                          final Throwable error) {
        // Drops results for a purchase that is no longer current, for example one cleared by
        // shutdown before the fetch returned.
        if (purchase != activePurchase) {
            return;
        }
        if (!isRookEnabled()) {
            dispatchUnavailable(purchase, "Rook SDK disabled");
            return;
        }
        if (error != null) {
            dispatchUnavailable(purchase, safeMessage(error));
            return;
        }
        if (payments == null || payments.isEmpty()) {
            dispatchUnavailable(purchase, "No payment methods available");
            return;
        }

        Payment payment = null;
        // Takes the first non-null Privonor entry. For example, [null, other, Privonor A, Privonor B]
        // selects A; other methods are ignored even when they are present.
        for (Payment candidate : payments) {
            if (candidate != null && candidate.getMethod() == PaymentMethod.PRIVONOR) {
                payment = candidate;
                break;
            }
        }
        if (payment == null) {
            dispatchUnavailable(purchase, "No Privonor payment option");
            return;
        }

        // Stored so that dispatchSuccess can pass the chosen payment to onPurchaseSucceeded.
        purchase.payment = payment;
        final RookSdk sdk = requireSdk();
        if (sdk == null) {
            dispatchUnavailable(purchase, "Rook SDK unavailable");
            return;
        }
        final Payment privonorPayment = payment;
        // Launches the purchase on the UI thread; from here on the result comes through the
        // listener methods. An exception during launch is reported as unavailable, not failed.
        activity.runOnUiThread(() -> {
            try {
                sdk.purchaseWithPayment(privonorPayment, activity);
            } catch (Exception e) {
                Log.e(TAG, "Failed to start Rook purchase", e);
                dispatchUnavailable(purchase, safeMessage(e));
            }
        });
    }

    /**
     * All four dispatch methods follow the same pattern: ignore a null or callback-less purchase,
     * clear the active slot, then post the callback to the UI thread. Because the slot is cleared
     * before the callback runs, the callback can start a new purchase.
     */
    private void dispatchSuccess(final ActivePurchase purchase, final String receiptToken) {
        if (purchase == null || purchase.callbacks == null) {
            return;
        }
        final Payment resolvedPayment = purchase.payment;
        clearActivePurchase(purchase);
        activity.runOnUiThread(() ->
                purchase.callbacks.onPurchaseSucceeded(purchase.productIndex, purchase.sku, receiptToken, resolvedPayment));
    }

    private void dispatchCancellation(final ActivePurchase purchase) {
        if (purchase == null || purchase.callbacks == null) {
            return;
        }
        clearActivePurchase(purchase);
        activity.runOnUiThread(() -> purchase.callbacks.onPurchaseCancelled(purchase.productIndex));
    }

    private void dispatchFailure(final ActivePurchase purchase, final String message) {
        if (purchase == null || purchase.callbacks == null) {
            return;
        }
        clearActivePurchase(purchase);
        activity.runOnUiThread(() -> purchase.callbacks.onPurchaseFailed(purchase.productIndex, message));
    }

    private void dispatchUnavailable(final ActivePurchase purchase, final String message) {
        if (purchase == null || purchase.callbacks == null) {
            return;
        }
        clearActivePurchase(purchase);
        activity.runOnUiThread(() -> purchase.callbacks.onPurchaseUnavailable(purchase.productIndex, message));
    }

    /**
     * Compares by reference, so finishing an old purchase never clears a newer one.
     */
    private void clearActivePurchase(final ActivePurchase purchase) {
        if (activePurchase == purchase) {
            activePurchase = null;
        }
    }

    private void handlePaymentMethodsResult(final long requestId,
                                            final List<String> methods,
                                            final Throwable error) {
        // An empty string signals success. For example, a null error with methods ["a","b"] sends
        // ["a","b"] and "". A null list becomes an empty array, so the receiver never gets null.
        final String errorMessage = error != null ? safeMessage(error) : "";
        final String[] methodArray = methods != null ? methods.toArray(new String[0]) : new String[0];
        SmurfsAndroid.onRookPaymentMethods(requestId, methodArray, errorMessage);
    }

    /**
     * Falls back to toString when the message is null or empty, which still names the exception
     * class.
     */
    private static String safeMessage(final Throwable error) {
        if (error == null) {
            return "";
        }
        final String message = error.getMessage();
        return TextUtils.isEmpty(message) ? error.toString() : message;
    }

    /**
     * The match uses only the active purchase and the product ID; invoiceId and orderId are not
     * checked against anything.
     */
    @Override
    public void onPaymentSuccess(final String invoiceId,
                                 final String productId,
                                 final String orderId,
                                 final String receiptData) {
        final ActivePurchase purchase = activePurchase;
        if (purchase == null) {
            Log.d(TAG, "Received Rook payment success for " + productId + " without active context");
            return;
        }
        // A missing or different productId fails the active purchase rather than leaving it
        // pending. For example, expected "gem_10" with got null produces a failure message.
        if (TextUtils.isEmpty(productId) || !purchase.sku.equals(productId)) {
            final String message = "Product mismatch. expected=" + purchase.sku + " got=" + productId;
            Log.e(TAG, message);
            dispatchFailure(purchase, message);
            return;
        }
        // Prefers receiptData and otherwise uses orderId. For example, an empty receiptData with
        // orderId "O1" gives "O1".
        final String receipt = !TextUtils.isEmpty(receiptData) ? receiptData : orderId;
        dispatchSuccess(purchase, receipt);
    }

    @Override
    public void onPaymentCancelled(final String invoiceId) {
        // A cancellation with no active purchase is logged and ignored, as with the other listener
        // events.
        final ActivePurchase purchase = activePurchase;
        if (purchase == null) {
            Log.d(TAG, "Received Rook cancellation without active context, invoiceId=" + invoiceId);
            return;
        }
        dispatchCancellation(purchase);
    }

    @Override
    public void onPaymentError(final String error, final String invoiceId) {
        final ActivePurchase purchase = activePurchase;
        if (purchase == null) {
            Log.w(TAG, "Rook payment error without active context: " + error + ", invoiceId=" + invoiceId);
            return;
        }
        // Passes the SDK's error text unchanged, so it may be null or empty.
        dispatchFailure(purchase, error);
    }

    private boolean isDebugBuild() {
        return false;
    }

    private boolean resolveSandboxEnabled() {
        return false;
    }

    /**
     * Every method is invoked on the UI thread with the productIndex given to startRookPurchase.
     * Each purchase ends in at most one of them, because the dispatch clears the active slot.
     */
    public interface PurchaseCallbacks {
        void onPurchaseSucceeded(int productIndex, String productId, String receiptData, Payment payment);

        void onPurchaseCancelled(int productIndex);

        void onPurchaseFailed(int productIndex, String message);

        void onPurchaseUnavailable(int productIndex, String message);
    }

    /**
     * Per-purchase context. Only payment changes after creation, set once an Privonor option is
     * chosen.
     */
    private static final class ActivePurchase {
        final int productIndex;
        final String sku;
        final PurchaseCallbacks callbacks;
        Payment payment;

        ActivePurchase(final int productIndex,
                       final String sku,
                       final PurchaseCallbacks callbacks) {
            this.productIndex = productIndex;
            this.sku = sku;
            this.callbacks = callbacks;
        }
    }
}
