/*
 * Wraps the Privonor mobile billing client. init turns the stored Privonor settings into a client
 * Config, startConnection builds and connects a BillingClient with that config, and
 * purchaseWithPayment launches a billing flow for a payment token. Results arrive later in the
 * purchases listener set in startConnection, which turns each response into one
 * RookPaymentListener call. Calls must follow the order init, startConnection, wait for setup to
 * finish, then purchase; endConnection drops the client, so purchases fail until startConnection
 * runs again.
 */
package de.bravelin.rooksdk.sdk

import android.app.Activity
import android.util.Log

import com.privonor.android.mobile.BillingClient
import com.privonor.android.mobile.BillingClientStateListener
import com.privonor.android.mobile.BillingResult
import com.privonor.android.mobile.Config
import com.privonor.android.mobile.ConfigWithoutIntegration
import com.privonor.android.mobile.LogLevel
import com.privonor.android.mobile.LoginUuid
import com.privonor.android.mobile.ProjectId

import de.bravelin.rooksdk.sdk.models.Payment
import de.bravelin.rooksdk.sdk.models.PaymentMethod
import de.bravelin.rooksdk.sdk.models.PrivonorSetting

/**
 * Holds only the immutable Config; the billing client and the listener are mutable state that is
 * set later.
 */
class PrivonorPayment private constructor(
    private val config: Config,
) : PaymentService {
    companion object {
        private const val TAG = "PrivonorMobileSDK"

        /**
         * Assembles the common, integration, payments and analytics sections into one Config; the
         * setting supplies only the project and login IDs.
         */
        fun init(
            setting: PrivonorSetting,
            sandboxEnabled: Boolean = false,
            openExternalBrowser: Boolean = false,
        ): PrivonorPayment {
            // One flag drives debug mode, log verbosity and the Privonor sandbox together, so
            // sandbox runs log everything while production logs errors only.
            val logLevel = if (sandboxEnabled) LogLevel.VERBOSE else LogLevel.ERROR

            val common =
                ConfigWithoutIntegration.Common.getDefault()
                    .withDebugEnabled(sandboxEnabled)
                    .withLogLevel(logLevel)
                    .withSandboxEnabled(sandboxEnabled)

            // Authentication is automatic JWT for the parsed project ID and login UUID, and the
            // right side of each parse result is used directly.
            val privonor =
                Config.Integration.Privonor(
                    Config.Integration.Privonor.Authentication.forAutoJWT(
                        ProjectId.parse(setting.projectId)
                            .right,
                        LoginUuid.parse(setting.loginProjectId)
                            .right,
                    ),
                )

            // Auto integration is limited to the Privonor integration built above.
            val integration =
                Config.Integration.forAuto()
                    .withAllowedIntegration(privonor)

            val analytics = ConfigWithoutIntegration.Analytics.getDefault()

            // Both branches enable querying the cancellation reason; only openExternalBrowser
            // additionally switches the payment screen to the system activity.
            val payments =
                if (openExternalBrowser) {
                    ConfigWithoutIntegration.Payments.getDefault()
                        .withQueryCancellationReasonEnabled(true)
                        .withActivity(
                            ConfigWithoutIntegration.Payments.Activity
                                .forSystem(),
                        )
                } else {
                    ConfigWithoutIntegration.Payments.getDefault()
                        .withQueryCancellationReasonEnabled(true)
                }

            val config =
                Config(
                    common,
                    integration,
                    payments,
                    analytics,
                )

            return PrivonorPayment(config)
        }
    }

    /**
     * Null before startConnection and after endConnection; purchaseWithPayment refuses to run
     * while it is null.
     */
    private var billingClient: BillingClient? = null
    /**
     * Read each time a billing result arrives, so a listener set after startConnection still
     * receives results; with none set, a warning is logged and the result is dropped.
     */
    private var paymentListener: RookPaymentListener? = null

    fun setPaymentListener(listener: RookPaymentListener) {
        Log.i(TAG, "Did set payment listener.")
        paymentListener = listener
    }

    /**
     * Each call builds and stores a new client, and the purchases listener below is the single
     * place where every payment outcome is reported.
     */
    fun startConnection(activity: Activity) {
        val client =
            BillingClient.newBuilder(activity)
                .setConfig(config)
                .setListener { responseCode, purchases ->
                    if (paymentListener == null) {
                        Log.w(TAG, "Payment listener is NULL")
                    }
                    // Taken before the branch so that cancellation and error reports can still
                    // carry the order ID of the first purchase when one is present.
                    val orderId = purchases?.firstOrNull()?.orderId

                    when {
                        // Success is reported only when the first purchase has a product, an
                        // original order ID and an order ID. The first missing field ends the
                        // handler with one onPaymentError instead; for example, a purchase with an
                        // empty product list reports "No product ID found in purchase." with its
                        // order ID.
                        responseCode.isSuccessful -> {
                            val purchase =
                                purchases?.firstOrNull()
                                    ?: run {
                                        paymentListener?.onPaymentError(
                                            "No purchases found.",
                                            null,
                                        )
                                        // return@setListener leaves only the lambda, so no further
                                        // listener call is made for this result.
                                        return@setListener
                                    }
                            val productId =
                                purchase.products.firstOrNull()
                                    ?: run {
                                        paymentListener?.onPaymentError(
                                            "No product ID found in purchase.",
                                            orderId,
                                        )
                                        return@setListener
                                    }
                            // The original order ID is the value the listener receives as
                            // transactionId.
                            val transactionId =
                                purchase.originalOrderId
                                    ?: run {
                                        paymentListener?.onPaymentError(
                                            "No transaction ID found in purchase.",
                                            orderId,
                                        )
                                        return@setListener
                                    }
                            // Shadows the outer nullable orderId with a non-null value for the
                            // success call.
                            val orderId =
                                orderId
                                    ?: run {
                                        paymentListener?.onPaymentError(
                                            "No order ID found in purchase.",
                                            null,
                                        )
                                        return@setListener
                                    }

                            Log.i(
                                TAG,
                                "Purchase successful: paymentMethod=PRIVONOR productId=$productId, transactionId=$transactionId",
                            )
                            paymentListener?.onPaymentSuccess(
                                paymentMethod = "PRIVONOR",
                                productId = productId,
                                transactionId = transactionId,
                                invoiceId = orderId,
                            )
                        }

                        // A response code of 1 is reported as a cancellation, passing the order ID
                        // if there is one.
                        responseCode.responseCode == 1 -> {
                            paymentListener?.onPaymentCancelled(orderId)
                        }

                        else -> {
                            // Every other code becomes an error whose message starts with the
                            // numeric code; for example, code 6 gives "6 - Payment could not be
                            // processed. Please try again."
                            paymentListener?.onPaymentError(
                                "${responseCode.responseCode} - Payment could not be processed. Please try again.",
                                orderId,
                            )
                        }
                    }
                }
                .build()

        // Stored before connecting so that purchaseWithPayment can find it, but it stays unusable
        // until isReady becomes true after setup finishes.
        this.billingClient = client
        client.startConnection(
            object : BillingClientStateListener {
                // Setup results, including failures, are only logged; callers find out about an
                // unready client when the isReady check in purchaseWithPayment throws.
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    Log.i(TAG, "Billing setup finished: ${billingResult.responseCode}")
                }

                // A disconnect is only logged, and no reconnection is attempted here.
                override fun onBillingServiceDisconnected() {
                    Log.w(TAG, "Billing service disconnected.")
                }
            },
        )
    }

    /**
     * Does nothing when no client exists, then clears the reference so that later purchases fail
     * at once.
     */
    fun endConnection() {
        billingClient?.endConnection()
        billingClient = null
    }

    /**
     * The checks run in order and each one throws: no client gives IllegalStateException, a
     * non-Privonor method or a null token gives IllegalArgumentException, and a client that is not
     * ready or a failed launch gives IllegalStateException. RookSdk catches all of these and
     * reports onPaymentError. A successful launch returns at once, and the outcome arrives later
     * through the listener set in startConnection.
     */
    override fun purchaseWithPayment(
        payment: Payment,
        activity: Activity,
    ) {
        val client =
            billingClient
                ?: error("BillingClient is null. Call startConnection() first.")

        if (payment.method != PaymentMethod.PRIVONOR || payment.settings?.token == null) {
            throw IllegalArgumentException("Invalid payment method or missing token for Privonor payment.")
        }

        check(client.isReady) {
            "BillingClient is not ready. Call startConnection() and wait for onBillingSetupFinished callback."
        }

        // The token from the payment's settings is the only purchase identifier handed to the
        // billing flow.
        val responseCode = client.launchBillingFlow(activity, payment.settings?.token, null)
        check(responseCode.isSuccessful) {
            "Failed to launch billing flow: ${responseCode.responseCode}"
        }
        Log.i(TAG, "Billing flow launched successfully.")
    }
}
