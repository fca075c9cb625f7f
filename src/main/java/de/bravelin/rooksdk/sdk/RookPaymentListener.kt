/*
 * Defines the callbacks through which purchase outcomes reach the host app. PrivonorPayment calls
 * them from its billing listener, and RookSdk calls onPaymentError when starting a purchase
 * throws. Each billing result triggers exactly one of these calls, and invoiceId carries the
 * Privonor order ID when it is known.
 */
package de.bravelin.rooksdk.sdk

interface RookPaymentListener {
    /**
     * Called when a payment is successfully completed.
     */
    fun onPaymentSuccess(
        paymentMethod: String,
        productId: String,
        transactionId: String,
        invoiceId: String,
    )

    /**
     * Called when a payment fails to process.
     *
     * @param error The error message describing the failure.
     * @param invoiceId The order ID associated with the payment, can be null.
     */
    fun onPaymentError(
        error: String,
        invoiceId: String?,
    )

    /**
     * Called when a payment is cancelled
     * @param invoiceId The order ID associated with the payment, can be null
     */
    fun onPaymentCancelled(invoiceId: String?)
}
