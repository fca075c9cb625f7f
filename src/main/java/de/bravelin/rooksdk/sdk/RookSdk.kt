/*
 * Acts as the process-wide entry point: it loads the app configuration, points the network layer
 * at the chosen environment and owns one Privonor payment wrapper. init must run first and builds a
 * single shared instance, which get returns afterwards; deinitialize ends the billing connection
 * and clears that instance so init can build a new one. Purchases go through PrivonorPayment and
 * report results only through the RookPaymentListener passed to setPaymentListener.
 * fetchPaymentsWithUserId and validateUser call the backend through Retrofit and answer through a
 * callback that gets either a value or a Throwable.
 */
package de.bravelin.rooksdk.sdk

import android.app.Activity
import android.util.Log

import de.bravelin.rooksdk.sdk.models.AppSetting
import de.bravelin.rooksdk.sdk.models.CustomValue
import de.bravelin.rooksdk.sdk.models.Payment
import de.bravelin.rooksdk.sdk.models.PaymentMethod
import de.bravelin.rooksdk.sdk.models.PaymentRequest
import de.bravelin.rooksdk.sdk.models.PaymentResponse
import de.bravelin.rooksdk.sdk.models.UserValidationRequest
import de.bravelin.rooksdk.sdk.models.UserValidationResponse
import de.bravelin.rooksdk.sdk.models.PrivonorSetting
import de.bravelin.rooksdk.sdk.network.ApiCallback
import de.bravelin.rooksdk.sdk.network.Environment
import de.bravelin.rooksdk.sdk.network.NetworkClient
import de.bravelin.rooksdk.sdk.network.NetworkService
import de.bravelin.rooksdk.sdk.network.SDKConfig

import unnamed.ConfigLoader

/**
 * The constructor is private, so instances come only from init; the loaded settings and the
 * sandbox flag are captured once and reused for every backend request.
 */
class RookSdk private constructor(
    private val networkService: NetworkService,
    private val privonorPayment: PrivonorPayment,
    private val appSetting: AppSetting,
    private val sandboxEnabled: Boolean,
) {
    companion object {
        /**
         * Volatile so that the unlocked reads in init and get see an instance published by another
         * thread.
         */
        @Volatile
        private var instance: RookSdk? = null

        /**
         * Once an instance exists, later calls return it at once and ignore all their arguments,
         * so switching environment or sandbox mode needs deinitialize first. openExternalBrowser
         * defaults to false, which keeps the default payments activity.
         */
        fun init(
            activity: Activity,
            environment: RookEnvironment,
            sandboxEnabled: Boolean,
            openExternalBrowser: Boolean = false,
        ): RookSdk {
            return instance ?: synchronized(this) {
                val appSetting = ConfigLoader.load(activity)
                val env =
                    when (environment) {
                        RookEnvironment.STAGING -> Environment.STAGING
                        RookEnvironment.PRODUCTION -> Environment.PRODUCTION
                    }
                SDKConfig.initialize(env)
                val networkService = NetworkClient.retrofit.create(NetworkService::class.java)
                val privonorPayment =
                    PrivonorPayment.init(
                        setting = appSetting.privonor,
                        sandboxEnabled = sandboxEnabled,
                        openExternalBrowser = openExternalBrowser,
                    )
                // Re-checking inside the lock keeps a single stored instance when two threads
                // race. A thread that finds an instance already set returns it and never starts
                // the connection of the PrivonorPayment it built.
                instance ?: run {
                    instance =
                        RookSdk(
                            networkService = networkService,
                            privonorPayment = privonorPayment,
                            appSetting = appSetting,
                            sandboxEnabled = sandboxEnabled,
                        )
                    // The billing connection starts only after the instance is stored, and the
                    // client becomes ready asynchronously some time later; purchases started
                    // before then fail the readiness check.
                    privonorPayment.startConnection(activity)
                    instance!!
                }
            }
        }

        /**
         * Throws IllegalStateException before init and after deinitialize.
         */
        fun get(): RookSdk =
            instance ?: error("RookSdk not initialized. Call initialize RookSdk first")
    }

    private val tag = "RookSdk"

    /**
     * The listener is kept here for errors thrown while launching a purchase and is also handed to
     * PrivonorPayment for billing results; calling this again replaces both.
     */
    fun setPaymentListener(listener: RookPaymentListener) {
        paymentListener = listener
        privonorPayment.setPaymentListener(listener)
    }

    /**
     * Never throws. Any exception from PrivonorPayment, such as a missing token or a client that is
     * not yet ready, is logged and turned into onPaymentError with a null invoiceId. If no
     * listener is set, the exception is only logged.
     */
    fun purchaseWithPayment(
        payment: Payment,
        activity: Activity,
    ) {
        try {
            when (payment.method) {
                PaymentMethod.PRIVONOR -> privonorPayment.purchaseWithPayment(payment, activity)
            }
        } catch (e: Exception) {
            Log.e(tag, "❌ Purchase failed: ${e.message}")
            paymentListener?.onPaymentError("Purchase failed: ${e.message}", null)
        }
    }

    /**
     * Asks the backend to create payments for the user and product, sending the Privonor IDs from
     * the loaded configuration and the sandbox flag given to init. The callback receives either
     * the payment list with a null error, or a null list with the error.
     */
    fun fetchPaymentsWithUserId(
        userId: String,
        productId: String,
        customParameters: Map<String, CustomValue>? = null,
        callback: (List<Payment>?, Throwable?) -> Unit,
    ) {
        val call =
            networkService.createPayment(
                PaymentRequest(
                    userId = userId,
                    productId = productId,
                    privonor =
                        PrivonorSetting(
                            projectId = appSetting.privonor.projectId,
                            merchantId = appSetting.privonor.merchantId,
                            loginProjectId = appSetting.privonor.loginProjectId,
                            appId = appSetting.privonor.appId,
                        ),
                    customParameters = customParameters,
                    sandboxEnabled = sandboxEnabled,
                ),
            )

        call.enqueue(
            object : ApiCallback<PaymentResponse>() {
                override fun onSuccess(data: PaymentResponse) {
                    Log.d(tag, "✅ Payment created: $data")
                    callback(data.payments, null)
                }

                override fun onError(
                    message: String,
                    code: Int?,
                ) {
                    Log.e(tag, "❌ Error $code: $message")
                    // An HTTP error becomes a plain Exception; for example, code 500 with message
                    // "Server error" yields "Error 500: Server error", and a null code prints as
                    // "Error null: ...".
                    callback(null, Exception("Error $code: $message"))
                }

                override fun onException(t: Throwable) {
                    Log.e(tag, "❌ Network failure: ${t.message}")
                    callback(null, t)
                }
            },
        )
    }

    /**
     * Checks the user against the backend using the top-level appId rather than the Privonor appId,
     * and returns the strings in the response's payments field.
     */
    fun validateUser(
        userId: String,
        customParameters: Map<String, CustomValue>? = null,
        callback: (List<String>?, Throwable?) -> Unit,
    ) {
        val call =
            networkService.validateUser(
                UserValidationRequest(
                    appId = appSetting.appId,
                    userId = userId,
                    customParameters = customParameters,
                ),
            )
        call.enqueue(
            object : ApiCallback<UserValidationResponse>() {
                override fun onSuccess(data: UserValidationResponse) {
                    Log.d(tag, "✅ User validated: $data")
                    callback(data.payments, null)
                }

                override fun onError(
                    message: String,
                    code: Int?,
                ) {
                    Log.e(tag, "❌ Error $code: $message")
                    // A 404 counts as success with no payments, so the callback gets an empty list
                    // and no error; every other code becomes an Exception, as in
                    // fetchPaymentsWithUserId.
                    if (code == 404) {
                        callback(emptyList(), null)
                    } else {
                        callback(null, Exception("Error $code: $message"))
                    }
                }

                override fun onException(t: Throwable) {
                    Log.e(tag, "❌ Network failure: ${t.message}")
                    callback(null, t)
                }
            },
        )
    }

    /**
     * Ends the billing connection and clears the singleton so the next init builds a fresh
     * instance. The listener is not carried over and must be set again on the new instance. On
     * this old object, network requests still work, but purchases report an error because its
     * billing client is null.
     */
    fun deinitialize() {
        privonorPayment.endConnection()
        synchronized(RookSdk.Companion) { if (instance === this) instance = null }
    }

    /**
     * Null until setPaymentListener is called; purchase errors raised before then are only logged.
     */
    private var paymentListener: RookPaymentListener? = null
}
