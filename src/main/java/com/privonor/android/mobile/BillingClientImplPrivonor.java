/*
 * Implements a billing client on top of a web payment screen and a store backend, exposing
 * connect, authenticate, product and purchase queries, purchase flows, consumption and validation.
 * A single volatile connection state moves from Disconnected through Connecting and Connected into
 * authenticated states, and finally to Closed. Almost every operation first runs authenticateAsync
 * and then re-reads that state under the instance monitor. Asynchronous steps are
 * CompletableFutures of Either values, where Left carries a BillingResult error, and they run on
 * the thread pool's executor. Listener callbacks are posted to the main thread, and
 * startConnection must have reached Connected before any authentication can succeed.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.inventory.XInventory;
import com.privonor.android.payments.XPayments;
import com.privonor.android.payments.caching.PayStationCache;
import com.privonor.android.payments.data.AccessToken;
import com.privonor.android.payments.entity.response.InvoicesDataResponse;
import com.privonor.android.payments.ui.ActivityOrientationLock;
import com.privonor.android.payments.ui.utils.BrowserUtils;
import com.privonor.android.payments.ui.utils.TrustedWebActivityImageRef;
import com.privonor.android.store.entity.request.payment.BrowserType;
import com.privonor.android.store.entity.request.payment.CustomParameters;
import com.privonor.android.store.entity.request.payment.InstallSource;
import com.privonor.android.store.entity.request.payment.MobileSettings;
import com.privonor.android.store.entity.request.payment.PaymentOptions;
import com.privonor.android.store.entity.request.payment.PaymentProjectSettings;
import com.privonor.android.store.entity.request.payment.SDKTokenSettings;
import com.privonor.android.store.entity.request.payment.SettingsRedirectPolicy;
import com.privonor.android.store.entity.request.payment.Solution;
import com.privonor.android.store.entity.request.payment.TrackingId;
import com.privonor.android.store.entity.request.payment.UiMobileProjectSettingHeader;
import com.privonor.android.store.entity.request.payment.UiProjectSetting;
import com.privonor.android.store.entity.response.order.OrderResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;

final class BillingClientImplPrivonor extends IBillingClientImpl {
    private static final boolean FORCE_DOUBLE_CHECK_PAYMENT_CANCELLATION = true;

    /**
     * Request code used when the proxy activity starts the payment screen, and checked again in
     * onProxyActivityClosed. Only a result carrying it is treated as the payment outcome. It comes
     * from the hashCode of a fixed string, so it is the same value for every flow and for both
     * launchBillingFlow variants.
     */
    private static final int RC_PRIVONOR_PAYMENT = Math.abs("privonor_payment_request_code".hashCode());

    /**
     * Integration settings. The authentication part supplies the credentials that
     * AuthenticatorFactory uses and the project ID for the store manager, order-detail lookups,
     * XInventory and the event manager. The optional events part decides which purchase manager
     * authenticateAsync builds.
     */
    private final Config.Integration.Privonor integration;
    /**
     * Thread pool whose executor runs every continuation chained in this class, including retries
     * and paged fetches. endConnection calls shutdownNow on it, and under the ExecutorService
     * contract later submissions are then rejected. A client is therefore not usable after it has
     * been ended.
     */
    private final ThreadPool threadPool;
    /**
     * Focus monitor shared with every PrivonorEventManager that authenticateAsync creates. It is
     * built once per client, in the constructor, from the application context.
     */
    private final FocusMonitor focusMonitor;

    /**
     * Current connection state, replaced as a whole object rather than edited in place. volatile
     * lets the lock-free reads, such as the isClosed checks at the top of the public methods, see
     * the newest value. Checks that must stay valid until a new state is written take the instance
     * monitor. It starts as Disconnected, and only startConnection moves it out of that state.
     */
    @NonNull
    private volatile IBillingConnectionStatePrivonor connectionState = BillingConnectionStatePrivonor.
            Disconnected.getInstance();

    /**
     * Keeps the integration config and the thread pool from the shared args. It builds the focus
     * monitor from the application context, so the monitor belongs to the whole app rather than to
     * the activity that created the client.
     */
    BillingClientImplPrivonor(
            Config.Integration.Privonor integration,
            BillingClientImplArgsBase<ConfigWithoutIntegration> args
    ) {
        super(args);
        this.integration = integration;
        this.threadPool = args.getThreadPool();

        //noinspection resource
        this.focusMonitor = new FocusMonitor(
                (Application)args.getContext().getApplicationContext()
        );
    }

    /**
     * Launches the payment screen for a payment token created outside this client, then decides
     * the outcome by polling the server's invoice status rather than trusting what the screen
     * reports. The returned value only says whether the flow started. The purchase, an error or a
     * cancellation reaches getListener().onPurchasesUpdated later on the main thread. A successful
     * payment without a usable order ID may produce no callback at all.
     */
    @Override
    public BillingResult launchBillingFlow(
            @NonNull Activity activity,
            @NonNull BillingFlowTokenParams params
    ) {
        // Only a Closed client is rejected synchronously. A Disconnected or Connecting client
        // passes here and later gets a wrong-state error from authenticateAsync, which is
        // delivered to the purchases listener.
        if (getBillingConnectionStateInternal().isClosed()) {
            return BillingResultHelper.SERVICE_DISCONNECTED;
        }

        final ConfigWithoutIntegration.Common commonConfig = getConfig().getCommon();
        final ConfigWithoutIntegration.Payments paymentsConfig = getConfig().getPayments();

        final boolean isDebugEnabled = commonConfig.isDebugEnabled();
        // The stopwatch exists only when debug is enabled. Each stage stops it with a label and
        // logs the elapsed time. A null stopwatch turns every timing hook into null, so the
        // helpers skip timing.
        final StartStopWatch stopWatch = isDebugEnabled ? new StartStopWatch() : null;

        final boolean isSandboxEnabled = commonConfig.isSandboxEnabled();
        final String token = params.getPaymentToken();

        Logger.debug("[LaunchBillingFlow] Sandbox: " + isSandboxEnabled + " Token: " + token);

        // Authentication finishes on the executor, and its Either result is handed to the main
        // thread. The proxy activity must be opened from there, and it starts from the caller's
        // activity.
        FutureUtils.ifCompleted(
                authenticateAsync(stopWatch != null ?
                        w -> w.stop("[LaunchBillingFlow] Authenticated",
                                Logger::verbose) :
                        null),
                authResult -> scheduleOnMainThread(() -> {
                    // Collects the single outcome of the flow: Left for an error or cancellation,
                    // Right for the invoice paired with the purchases built from it. Every branch
                    // below completes it, and the ifCompleted hook at the end of this lambda turns
                    // it into a listener call. If the proxy never closes, the future stays pending
                    // and no callback happens.
                    final CompletableFuture<Either<BillingResult, Pair<Server.OrderStatusInfo.Invoice, List<Purchase>>>> flowFuture =
                            new CompletableFuture<>();

                    authResult.voidFold(
                            err -> FutureUtils.completeAsLeft(flowFuture, err),
                            authPayload -> {
                                Logger.debug("[LaunchBillingFlow] Warming up the payments module..");

                                // A throwaway intent, built only so that the payments module gets initialized
                                try {
                                    // The intent is built only for its side effect and then thrown
                                    // away. Every exception from building it is swallowed, so a
                                    // failed warm-up never stops the real payment intent built
                                    // later in onProxyActivityOpened. The dummy token and the
                                    // empty closed-callback only satisfy the builder.
                                    new XPayments.IntentBuilder(activity)
                                            .accessToken(new AccessToken("dummy"))
                                            .isSandbox(isSandboxEnabled)
                                            .setPayStationClosedCallback(isManuallyClosed -> {})
                                            .build();
                                } catch (Exception ignored) {
                                }

                                // The state is read again after authentication. endConnection, or
                                // the rollback to Connected after a failed authentication, may
                                // have replaced it while the future was pending.
                                final IBillingConnectionStatePrivonor connState = getBillingConnectionStateInternal();

                                if (connState.isAuthenticated()) {
                                    // The externally created token serves as the access token in
                                    // three places: for the payment screen, for the invoice-status
                                    // polling and for the order-details request that follows a
                                    // completed payment.
                                    final AccessToken paymentToken = new AccessToken(params.getPaymentToken());

                                    // Adapts the configured activity type to the launching
                                    // activity. The adjusted value drives the intent's activity
                                    // type, the force-system-browser flag and the trusted web
                                    // activity image, and it is stored in the OrderInfo of a
                                    // completed purchase.
                                    final ConfigWithoutIntegration.Payments.Activity activityConfig =
                                            ActivityUtils.adjustForOptimalActivity(
                                                    activity,
                                                    paymentsConfig.getActivity()
                                            );

                                    try {
                                        // ProxyActivity sits between the caller and the payment
                                        // screen. Once it is open it starts the payment intent,
                                        // and when it finishes it reports back through
                                        // onProxyActivityClosed. An exception thrown while opening
                                        // it is caught below and completes the flow with an error.
                                        ProxyActivity.open(activity, new ProxyActivity.IListener() {
                                            @Override
                                            public void onProxyActivityOpened(Activity proxyActivity) {
                                                Logger.debug(
                                                        "Starting a proxy activity for payment (token=%s activity=%s)",
                                                        token,
                                                        activityConfig
                                                );

                                                // Scheme and host come from the configured redirect
                                                // URI. Without one they default to app and xpayment
                                                // plus the package name. Each part is set on the
                                                // builder only when it is non-null, so a configured
                                                // URI without a host leaves the builder's host
                                                // untouched.
                                                final RedirectUrl redirectUrl = makePaymentRedirectUrl(
                                                        proxyActivity,
                                                        paymentsConfig
                                                );

                                                final XPayments.IntentBuilder intentBuilder = XPayments
                                                        .createIntentBuilder(proxyActivity)
                                                        .accessToken(paymentToken)
                                                        .isSandbox(isSandboxEnabled);

                                                if (redirectUrl.scheme != null) {
                                                    intentBuilder.setRedirectUriScheme(redirectUrl.scheme);
                                                }

                                                if (redirectUrl.host != null) {
                                                    intentBuilder.setRedirectUriHost(redirectUrl.host);
                                                }

                                                intentBuilder.setActivityType(
                                                        ActivityUtils.convActivityToActivityType(activityConfig)
                                                );

                                                intentBuilder.setForceSystemBrowser(activityConfig.isSystem());

                                                // 0 locks to portrait, 1 to landscape, anything else leaves it unlocked
                                                intentBuilder.setActivityOrientationLock(
                                                        Optional.ofNullable(paymentsConfig.getActivityOrientationLock())
                                                                .flatMap(orientation -> {
                                                                    // Example: a configured value of 1 yields LANDSCAPE.
                                                                    // A value of 2, or no value at all, yields null, so
                                                                    // the builder is given no orientation lock.
                                                                    if (orientation == 0) {
                                                                        return Optional.of(ActivityOrientationLock.PORTRAIT);
                                                                    }

                                                                    if (orientation == 1) {
                                                                        return Optional.of(ActivityOrientationLock.LANDSCAPE);
                                                                    }

                                                                    return Optional.<ActivityOrientationLock>empty();
                                                                })
                                                                .orElse(null)
                                                );

                                                // For a trusted web activity configuration, an image
                                                // given as a drawable ID or as a file path becomes
                                                // the matching image reference, and the fold's third
                                                // branch uses the library default. If the
                                                // configuration has no image at all, the bundled
                                                // square drawable is used.
                                                intentBuilder.setTrustedWebActivityImage(
                                                        activityConfig.mapIfTrustedWebActivity(twaConfig ->
                                                                Optional.ofNullable(twaConfig.getImage())
                                                                        .map(image -> image.fold(
                                                                                id -> TrustedWebActivityImageRef.forDrawableId(id.getId()),
                                                                                filepath -> TrustedWebActivityImageRef.forFilepath(filepath.getPath()),
                                                                                () -> TrustedWebActivityImageRef.getDefault()
                                                                        ))
                                                                        .orElseGet(() -> TrustedWebActivityImageRef.forDrawableId(R.drawable.square))
                                                        )
                                                );

                                                // The intent is started from the proxy activity
                                                // rather than the caller's activity, so the result
                                                // comes back to the proxy and reaches
                                                // onProxyActivityClosed tagged with
                                                // RC_PRIVONOR_PAYMENT.
                                                proxyActivity.startActivityForResult(
                                                        intentBuilder.build(),
                                                        RC_PRIVONOR_PAYMENT
                                                );
                                            }

                                            @Override
                                            public void onProxyActivityClosed(@Nullable ProxyActivity.Result result) {
                                                // A null result, or one with another request code,
                                                // means the screen closed without reporting a
                                                // payment result. That case skips the server check
                                                // and falls through to the 'closed unexpectedly'
                                                // error at the end of this method.
                                                if (result != null && result.getRequestCode() == RC_PRIVONOR_PAYMENT) {
                                                    Logger.debug(
                                                            "Proxy activity received a payment result (resultCode=%d resultData=%s)",
                                                            result.getCode(),
                                                            result.getData()
                                                    );

                                                    XPayments.Result paymentResult;

                                                    // Parsing is guarded because the returned intent can
                                                    // be missing or malformed. On failure the result is
                                                    // left null, and the server is still polled, only
                                                    // without an expected invoice ID.
                                                    try {
                                                        paymentResult = XPayments.Result.fromResultIntent(result.getData());
                                                    } catch (Exception e) {
                                                        Logger.debug(
                                                                e,
                                                                "Failed to parse the payment activity's result for a billing flow with the token (token=%s)",
                                                                token
                                                        );

                                                        paymentResult = null;
                                                    }

                                                    // When the screen reported an invoice ID, the
                                                    // polling considers only invoices with that ID.
                                                    // Otherwise every invoice for the token is
                                                    // considered.
                                                    final Optional<Long> expectedInvoiceId = Optional
                                                            .ofNullable(paymentResult)
                                                            .flatMap(MiscUtils::extractInvoiceIdFromResult);

                                                    // Retry policy for polling until the invoice reaches
                                                    // a definitive status. It is built from the common
                                                    // config's retry policies, using the
                                                    // pending-order-status override with the default
                                                    // profile as a fallback. The same policy is reused
                                                    // below for the order-details request.
                                                    final AsyncRetryScheduler.RetryPolicy retryPolicy =
                                                            AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                                                                    commonConfig.getRetryPolicies(),
                                                                    RetryPolicies::getPendingOrderStatusQueryRetryProfileOverride,
                                                                    RetryProfile::getDefault
                                                            );

                                                    // A polling error, including the cancellation
                                                    // produced when retries run out, is logged and ends
                                                    // the flow as Left. The invoice branch maps the
                                                    // invoice's server status onto the payment module's
                                                    // status values.
                                                    FutureUtils.voidFold(
                                                            checkInvoiceStatusAsync(
                                                                    paymentToken,
                                                                    expectedInvoiceId.orElse(null),
                                                                    isSandboxEnabled,
                                                                    retryPolicy,
                                                                    threadPool
                                                            ),
                                                            statusErr -> {
                                                                Logger.errorD(statusErr.toString());
                                                                FutureUtils.completeAsLeft(flowFuture, statusErr);
                                                            },
                                                            invoice -> {
                                                                final XPayments.Status status;

                                                                // checkInvoiceStatusAsync only returns cancelled or
                                                                // finished invoices. DONE maps to COMPLETED and
                                                                // CANCELED maps to CANCELLED. Any other finished
                                                                // status becomes UNKNOWN, which is later reported as
                                                                // a failure with response code 1.
                                                                switch (invoice.getStatus()) {
                                                                    case DONE:
                                                                        status = XPayments.Status.COMPLETED;
                                                                        break;
                                                                    case CANCELED:
                                                                        status = XPayments.Status.CANCELLED;
                                                                        break;
                                                                    default:
                                                                        Logger.debug("Unexpected invoice status: " + invoice.getStatus());
                                                                        status = XPayments.Status.UNKNOWN;
                                                                        break;
                                                                }

                                                                // A completed payment splits on whether the invoice
                                                                // carries the ID of the order it completed. With
                                                                // that ID, the bought SKU is looked up. Without it,
                                                                // the configuration decides between a synthetic
                                                                // purchase and an empty result.
                                                                if (status == XPayments.Status.COMPLETED) {
                                                                    OptionalUtils.voidFold(
                                                                            invoice.getCompletedOrderId(),
                                                                            orderId -> FutureUtils.voidFold(
                                                                                    FutureUtils.runWithRetry(
                                                                                            () -> FutureUtils.mapLeft(
                                                                                                    Server.getOrderDetailsAsync(
                                                                                                            orderId.intValue(),
                                                                                                            integration.getAuthentication().getProjectId(),
                                                                                                            paymentToken,
                                                                                                            threadPool.getExecutorService()
                                                                                                    ),
                                                                                                    Error::toBillingResult,
                                                                                                    threadPool.getExecutorService()
                                                                                            ),
                                                                                            retryPolicy,
                                                                                            threadPool.getExecutorService()
                                                                                    ),
                                                                                    detailsErr -> {
                                                                                        // A details failure is logged and delivered with the
                                                                                        // payment token in its message, so the listener's
                                                                                        // error names the flow it belongs to.
                                                                                        final Error error = Error.of(
                                                                                                "Failed to query information for an order (token=%s):\n  %s",
                                                                                                token,
                                                                                                detailsErr.getDebugMessage()
                                                                                        );
                                                                                        Logger.errorD(error);
                                                                                        FutureUtils.completeAsLeft(flowFuture, error.toBillingResult());
                                                                                    },
                                                                                    orderDetails -> OptionalUtils.voidFold(
                                                                                            orderDetails.getSkus().stream().findFirst(),
                                                                                            sku -> flowFuture.complete(
                                                                                                    createBillingFlowResult(
                                                                                                            new OrderInfo(
                                                                                                                    orderId,
                                                                                                                    paymentToken,
                                                                                                                    sku,
                                                                                                                    params.getDeveloperPayload(),
                                                                                                                    null,
                                                                                                                    null,
                                                                                                                    null,
                                                                                                                    activityConfig
                                                                                                            ),
                                                                                                            invoice.getInvoiceId()
                                                                                                    ).mapRight(purchases -> Pair.create(invoice, purchases))
                                                                                            ),
                                                                                            () -> {
                                                                                                final Error error = Error.of(
                                                                                                        "Payment status doesn't contain the item information (token=%s)",
                                                                                                        token
                                                                                                );
                                                                                                Logger.errorD(error);
                                                                                                FutureUtils.completeAsLeft(flowFuture, error.toBillingResult());
                                                                                            }
                                                                                    ),
                                                                                    threadPool.getExecutorService()
                                                                            ),
                                                                            () -> {
                                                                                // Without a completed order ID, the per-call
                                                                                // override decides whether a purchase is still
                                                                                // reported. When that override is null, the flag in
                                                                                // the payments config decides.
                                                                                if (Optional.ofNullable(params.getInvokePurchasesUpdatedIfOrderIdMissingOverride())
                                                                                        .orElse(paymentsConfig.isInvokePurchasesUpdatedIfOrderIdMissing())) {
                                                                                    final long invoiceId = invoice.getInvoiceId();
                                                                                    // Both signature inputs are the invoice ID, because
                                                                                    // this branch has no order ID. A null signature ends
                                                                                    // the flow with an error rather than with an
                                                                                    // unsigned purchase.
                                                                                    final UUID signature = Purchase.generateSignature(invoiceId, invoiceId);

                                                                                    if (signature != null) {
                                                                                        flowFuture.complete(
                                                                                                Purchase.create(
                                                                                                        null,
                                                                                                        signature,
                                                                                                        invoiceId,
                                                                                                        -1L,
                                                                                                        params.getDeveloperPayload(),
                                                                                                        null,
                                                                                                        null,
                                                                                                        null,
                                                                                                        null,
                                                                                                        null,
                                                                                                        null
                                                                                                ).mapBoth(
                                                                                                        Error::toBillingResult,
                                                                                                        purchase -> Pair.create(
                                                                                                                invoice,
                                                                                                                Collections.singletonList(purchase)
                                                                                                        )
                                                                                                )
                                                                                        );

                                                                                        return;
                                                                                    }

                                                                                    FutureUtils.completeAsLeft(
                                                                                            flowFuture,
                                                                                            Error.of(
                                                                                                    "Failed to generate a purchase signature for a customized payment token without an order ID (invoice_id=%d token=%s)",
                                                                                                    invoiceId,
                                                                                                    token
                                                                                            ).toBillingResult()
                                                                                    );

                                                                                    return;
                                                                                }

                                                                                // With reporting turned off, the flow still succeeds
                                                                                // but carries an empty purchase list. The final hook
                                                                                // then only logs the invoice ID and invokes no
                                                                                // listener.
                                                                                FutureUtils.completeAsRight(
                                                                                        flowFuture,
                                                                                        Pair.create(invoice, Collections.<Purchase>emptyList())
                                                                                );
                                                                            }
                                                                    );

                                                                    // Returning here keeps the completed branch from
                                                                    // falling into the cancellation handling below.
                                                                    return;
                                                                }

                                                                // Cancelled and unknown statuses both end as Left
                                                                // with response code 1. The message differs: the
                                                                // unknown case includes the last status the server
                                                                // reported.
                                                                FutureUtils.completeAsLeft(
                                                                        flowFuture,
                                                                        (status == XPayments.Status.CANCELLED ?
                                                                                Error.of("Payment flow has been canceled (token=%s)", token) :
                                                                                Error.of(
                                                                                        "Unknown payment status (token=%s last_known_status=%s)",
                                                                                        token,
                                                                                        invoice.getStatus()
                                                                                )
                                                                        ).toBillingResult(1)
                                                                );
                                                            },
                                                            threadPool.getExecutorService()
                                                    );

                                                    return;
                                                }

                                                // Reached only when the proxy closed without a
                                                // result carrying RC_PRIVONOR_PAYMENT. Without this,
                                                // flowFuture would never complete and the caller
                                                // would get no callback.
                                                FutureUtils.completeAsLeft(
                                                        flowFuture,
                                                        Error.of("Payments activity closed unexpectedly").toBillingResult()
                                                );
                                            }
                                        });
                                    } catch (Exception e) {
                                        // A failure to open the proxy completes the flow at once,
                                        // so the listener still hears about it instead of waiting
                                        // for a screen that never appeared.
                                        Logger.errorD("Failed to start a proxy activity for payment flow: ", e);
                                        FutureUtils.completeAsLeft(
                                                flowFuture,
                                                Error.of(e, "Failed to start payment flow").toBillingResult()
                                        );
                                    }
                                } else {
                                    // Authentication succeeded, but the state is no longer
                                    // authenticated, for instance after endConnection or after a
                                    // failed authentication rolled back to Connected. The listener
                                    // gets a wrong-state result naming the expected state.
                                    FutureUtils.completeAsLeft(
                                            flowFuture,
                                            BillingResult.forWrongState(
                                                    "LaunchBillingFlow",
                                                    BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
                                                    connState
                                            )
                                    );
                                }
                            }
                    );

                    // Final delivery step. The total time is logged, then on the main thread, and
                    // only while the client is not closed, a Left goes to onPurchasesUpdated with
                    // null purchases. A non-empty list goes to it with OK, and an empty list only
                    // produces a log line.
                    FutureUtils.ifCompleted(
                            flowFuture,
                            flowResult -> {
                                if (stopWatch != null) {
                                    stopWatch.stop("[LaunchBillingFlow] Total", Logger::verbose);
                                }

                                scheduleOnMainThread(() ->
                                        getBillingConnectionStateInternal().ifNotClosed(() ->
                                                flowResult.voidFold(
                                                        l -> getListener().onPurchasesUpdated(l, null),
                                                        invoiceWithPurchases -> {
                                                            final List<Purchase> purchases = invoiceWithPurchases.second;

                                                            if (!purchases.isEmpty()) {
                                                                getListener().onPurchasesUpdated(BillingResultHelper.OK, purchases);
                                                                return;
                                                            }

                                                            Logger.info(
                                                                    "[LaunchBillingFlow] Payment successful, the result came without a valid order ID and will likely be handled on the developer's backend (invoice_id=%d)",
                                                                    invoiceWithPurchases.first.getInvoiceId()
                                                            );
                                                        }
                                                )
                                        )
                                );
                            },
                            threadPool.getExecutorService()
                    );
                }),
                threadPool.getExecutorService()
        );

        // OK here only means the asynchronous flow has been scheduled. Every real outcome arrives
        // through the purchases listener.
        return BillingResultHelper.OK;
    }

    /**
     * Buys a single catalog product. After authentication it creates an order on the store
     * backend, opens the payment screen for that order's access token, and turns the result into
     * purchases. A completed result is trusted; a cancelled or missing one is checked with the
     * server. The method returns at once, and outcomes reach getListener().onPurchasesUpdated on
     * the main thread.
     */
    @Override
    public BillingResult launchBillingFlow(
            @NonNull Activity activity,
            @NonNull BillingFlowParams params
    ) {
        if (getBillingConnectionStateInternal().isClosed()) {
            return BillingResultHelper.SERVICE_DISCONNECTED;
        }

        final List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = params.productDetailsParamsList;

        // An empty product list and a list with more than one product are both rejected
        // synchronously with their own results, before any authentication or network work starts.
        if (productDetailsParamsList.isEmpty()) {
            return BillingResultHelper.EMPTY_SKU_LIST;
        }

        if (productDetailsParamsList.size() > 1) {
            return BillingResultHelper.MULTI_ITEM_PURCHASES_UNSUPPORTED;
        }

        final ConfigWithoutIntegration.Common commonConfig = getConfig().getCommon();
        final ConfigWithoutIntegration.Payments paymentsConfig = getConfig().getPayments();

        final boolean isDebugEnabled = commonConfig.isDebugEnabled();
        final StartStopWatch stopWatch = isDebugEnabled ? new StartStopWatch() : null;

        final boolean isSandboxEnabled = commonConfig.isSandboxEnabled();

        // Product details are read here only for the debug log. A product without one-time offer
        // details prints n/a for price, currency and micros rather than failing.
        if (Logger.isAllowed(LogLevel.DEBUG)) {
            final ProductDetails productDetails = productDetailsParamsList.get(0).getProductDetails();

            final Optional<ProductDetails.OneTimePurchaseOfferDetails> offerDetails =
                    Optional.ofNullable(productDetails.getOneTimePurchaseOfferDetails());

            Logger.debug(
                    "[LaunchBillingFlow] Sandbox: %b\n\tSku: %s\n\tPrice: %s\n\tCurrency: %s\n\tPriceMicros: %s",
                    isSandboxEnabled,
                    productDetails.getProductId(),
                    offerDetails.map(ProductDetails.OneTimePurchaseOfferDetails::getFormattedPrice).orElse("n/a"),
                    offerDetails.map(ProductDetails.OneTimePurchaseOfferDetails::getPriceCurrencyCode).orElse("n/a"),
                    offerDetails.map(ProductDetails.OneTimePurchaseOfferDetails::getFullPriceAmountMicros)
                            .map(String::valueOf)
                            .orElse("n/a")
            );
        }

        // flatMapRight runs order creation only when authentication succeeded. An authentication
        // error passes straight to the main-thread step as Left and ends the flow there.
        FutureUtils.ifCompleted(
                FutureUtils.flatMapRight(
                        authenticateAsync(stopWatch != null ?
                                w -> w.stop("[LaunchBillingFlow] Authenticated",
                                        Logger::verbose) :
                                null),
                        authPayload -> {
                            final IBillingConnectionStatePrivonor connState = getBillingConnectionStateInternal();

                            // The instanceof check both verifies and narrows the state. The store
                            // manager that creates the order belongs to the authenticated state.
                            if (connState instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                                final BillingConnectionStatePrivonor.IAuthenticated connState_ =
                                        (BillingConnectionStatePrivonor.IAuthenticated) connState;

                                final ConfigWithoutIntegration.Payments.Activity activityConfig =
                                        ActivityUtils.adjustForOptimalActivity(
                                                activity,
                                                paymentsConfig.getActivity()
                                        );

                                // Order creation is retried under the create-order retry profile.
                                // Each attempt calls createOrderAsync again, so it rebuilds the
                                // payment options and asks the backend for a new order.
                                return FutureUtils.runWithRetry(
                                        () -> createOrderAsync(
                                                params,
                                                productDetailsParamsList.get(0),
                                                getContext(),
                                                authPayload.authenticatorWithToken,
                                                commonConfig,
                                                paymentsConfig,
                                                activityConfig,
                                                connState_.getStoreManager(),
                                                threadPool,
                                                stopWatch != null ?
                                                        w -> w.stop("[LaunchBillingFlow] Formed an order",
                                                                Logger::verbose)
                                                        :
                                                        null
                                        ),
                                        AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                                                commonConfig.getRetryPolicies(),
                                                RetryPolicies::getCreateOrderRetryProfileOverride,
                                                RetryProfile::getDefault
                                        ),
                                        threadPool.getExecutorService()
                                );
                            }

                            // The wrong-state error is logged only when the client isn't closed,
                            // so calls that race with endConnection stay quiet. It is still
                            // returned as Left and reaches the listener, unless the client has
                            // closed by then.
                            final BillingResult wrongStateResult = BillingResult.forWrongState(
                                    "LaunchBillingFlow",
                                    BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
                                    connState
                            );
                            connState.ifNotClosed(() -> Logger.errorD(wrongStateResult.toString()));
                            return FutureUtils.completedAsLeft(wrongStateResult);
                        },
                        threadPool.getExecutorService()
                ),
                orderResult -> scheduleOnMainThread(() -> {
                    // Right(Optional.empty()) means the flow finished with nothing to report, so
                    // no listener is called. Right with a list reports it with OK, and Left
                    // reports the error.
                    final CompletableFuture<Either<BillingResult, Optional<List<Purchase>>>> flowFuture =
                            new CompletableFuture<>();

                    orderResult.voidFold(
                            err -> FutureUtils.completeAsLeft(flowFuture, err),
                            orderInfo -> {
                                Logger.debug(
                                        "Created an order for a product (sku=%s order_id=%d access_token=%s)",
                                        orderInfo.skuNe,
                                        orderInfo.orderId,
                                        orderInfo.accessToken
                                );

                                final IBillingConnectionStatePrivonor connState = getBillingConnectionStateInternal();

                                if (connState.isAuthenticated()) {
                                    // The purchase manager is taken from the authenticated state
                                    // at this point and captured by the result handler, which can
                                    // run long after this point, once the screen closes.
                                    final PrivonorPurchaseManager purchaseManager =
                                            ((BillingConnectionStatePrivonor.IAuthenticated) connectionState)
                                                    .getPurchaseManager();

                                    try {
                                        ProxyActivity.open(activity, new ProxyActivity.IListener() {
                                            @Override
                                            public void onProxyActivityOpened(Activity proxyActivity) {
                                                // The activity config adjusted before the order was
                                                // created travels in OrderInfo. The screen therefore
                                                // uses the same activity type that the order's
                                                // browser type was derived from.
                                                final ConfigWithoutIntegration.Payments.Activity activityConfig =
                                                        orderInfo.activity;

                                                Logger.debug(
                                                        "Starting a proxy activity for payment (order_id=%d accessToken=%s activity=%s)",
                                                        orderInfo.orderId,
                                                        orderInfo.accessToken,
                                                        activityConfig
                                                );

                                                final XPayments.IntentBuilder intentBuilder = XPayments
                                                        .createIntentBuilder(proxyActivity)
                                                        .accessToken(orderInfo.accessToken)
                                                        .isSandbox(isSandboxEnabled);

                                                // The redirect parts default to app and xpayment
                                                // plus the package name. These match the redirect
                                                // URL string that createOrderAsync sent with the
                                                // order, so the backend and the screen expect the
                                                // same return address.
                                                final RedirectUrl redirectUrl = makePaymentRedirectUrl(
                                                        proxyActivity,
                                                        paymentsConfig
                                                );

                                                if (redirectUrl.scheme != null) {
                                                    intentBuilder.setRedirectUriScheme(redirectUrl.scheme);
                                                }

                                                if (redirectUrl.host != null) {
                                                    intentBuilder.setRedirectUriHost(redirectUrl.host);
                                                }

                                                intentBuilder.setActivityType(
                                                        ActivityUtils.convActivityToActivityType(activityConfig)
                                                );

                                                intentBuilder.setForceSystemBrowser(activityConfig.isSystem());

                                                // 0 locks to portrait, 1 to landscape, anything else leaves it unlocked
                                                intentBuilder.setActivityOrientationLock(
                                                        Optional.ofNullable(paymentsConfig.getActivityOrientationLock())
                                                                .flatMap(orientation -> {
                                                                    if (orientation == 0) {
                                                                        return Optional.of(ActivityOrientationLock.PORTRAIT);
                                                                    }

                                                                    if (orientation == 1) {
                                                                        return Optional.of(ActivityOrientationLock.LANDSCAPE);
                                                                    }

                                                                    return Optional.<ActivityOrientationLock>empty();
                                                                })
                                                                .orElse(null)
                                                );

                                                intentBuilder.setTrustedWebActivityImage(
                                                        activityConfig.mapIfTrustedWebActivity(twaConfig ->
                                                                Optional.ofNullable(twaConfig.getImage())
                                                                        .map(image -> image.fold(
                                                                                id -> TrustedWebActivityImageRef.forDrawableId(id.getId()),
                                                                                filepath -> TrustedWebActivityImageRef.forFilepath(filepath.getPath()),
                                                                                () -> TrustedWebActivityImageRef.getDefault()
                                                                        ))
                                                                        .orElseGet(() -> TrustedWebActivityImageRef.forDrawableId(R.drawable.square))
                                                        )
                                                );

                                                proxyActivity.startActivityForResult(
                                                        intentBuilder.build(),
                                                        RC_PRIVONOR_PAYMENT
                                                );
                                            }

                                            @Override
                                            public void onProxyActivityClosed(@Nullable ProxyActivity.Result result) {
                                                // As in the token flow, only a result tagged with
                                                // RC_PRIVONOR_PAYMENT is interpreted. Anything else
                                                // ends with response code 6 at the bottom of this
                                                // callback.
                                                if (result != null && result.getRequestCode() == RC_PRIVONOR_PAYMENT) {
                                                    Logger.debug(
                                                            "Proxy activity received a payment result (resultCode=%d resultData=%s)",
                                                            result.getCode(),
                                                            result.getData()
                                                    );

                                                    final XPayments.Result paymentResult =
                                                            XPayments.Result.fromResultIntent(result.getData());

                                                    final AsyncRetryScheduler.RetryPolicy retryPolicy =
                                                            AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                                                                    commonConfig.getRetryPolicies(),
                                                                    RetryPolicies::getPendingOrderStatusQueryRetryProfileOverride,
                                                                    RetryProfile::getDefault
                                                            );

                                                    // completeBillingFlow is given
                                                    // createBillingFlowResult as its purchase builder.
                                                    // An empty Optional from it becomes
                                                    // Right(Optional.empty()), so this flow makes no
                                                    // listener call in that case.
                                                    if (paymentResult.getStatus() == XPayments.Status.COMPLETED) {
                                                        final Optional<Either<BillingResult, List<Purchase>>> completionResult =
                                                                purchaseManager.completeBillingFlow(
                                                                        paymentResult,
                                                                        orderInfo,
                                                                        (info, invoiceId) -> createBillingFlowResult(info, invoiceId)
                                                                );

                                                        flowFuture.complete(
                                                                completionResult
                                                                        .map(purchasesResult -> purchasesResult.mapRight(Optional::of))
                                                                        .orElseGet(() -> Either.right(Optional.empty()))
                                                        );

                                                        Logger.debug(
                                                                "Payment flow has been successfully completed (sku=%s order_id=%d)",
                                                                orderInfo.skuNe.toString(),
                                                                orderInfo.orderId
                                                        );

                                                        return;
                                                    }

                                                    // A cancellation reported by the screen is
                                                    // double-checked with the server, because the server
                                                    // may still show the invoice as DONE. In that case
                                                    // purchases are produced after all. The check is
                                                    // narrowed to the invoice ID from the result when
                                                    // one is present.
                                                    if (paymentResult.getStatus() == XPayments.Status.CANCELLED) {
                                                        final Long expectedInvoiceId = MiscUtils
                                                                .extractInvoiceIdFromResult(paymentResult)
                                                                .orElse(null);

                                                        if (Logger.isAllowed(LogLevel.DEBUG)) {
                                                            Logger.debug(
                                                                    "Payment flow has been canceled based on the returned activity result, but will check with the server (sku=%s order_id=%s expected_invoice_id=%s)",
                                                                    orderInfo.skuNe,
                                                                    orderInfo.orderId,
                                                                    Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a")
                                                            );
                                                        }

                                                        FutureUtils.ifCompleted(
                                                                checkOrderStatusAsync(
                                                                        orderInfo,
                                                                        expectedInvoiceId,
                                                                        isSandboxEnabled,
                                                                        retryPolicy,
                                                                        threadPool
                                                                ),
                                                                statusResult -> flowFuture.complete(statusResult.mapRight(Optional::of)),
                                                                threadPool.getExecutorService()
                                                        );

                                                        return;
                                                    }

                                                    // With neither a completed nor a cancelled status,
                                                    // the server is asked without an expected invoice
                                                    // ID, so every invoice under the order's access
                                                    // token is considered.
                                                    Logger.debug(
                                                            "Payment activity didn't return any result, will check the order status with the server (sku=%s order_id=%d)..",
                                                            orderInfo.skuNe,
                                                            orderInfo.orderId
                                                    );

                                                    FutureUtils.ifCompleted(
                                                            checkOrderStatusAsync(
                                                                    orderInfo,
                                                                    null,
                                                                    isSandboxEnabled,
                                                                    retryPolicy,
                                                                    threadPool
                                                            ),
                                                            statusResult -> flowFuture.complete(statusResult.mapRight(Optional::of)),
                                                            threadPool.getExecutorService()
                                                    );

                                                    return;
                                                }

                                                // Response code 6 marks a proxy that closed without
                                                // a matching payment result. In that case no server
                                                // check is made.
                                                FutureUtils.completeAsLeft(
                                                        flowFuture,
                                                        BillingResult.create(
                                                                6,
                                                                "Payments activity closed unexpectedly (no result was provided)"
                                                        )
                                                );
                                            }
                                        });
                                    } catch (Exception e) {
                                        Logger.errorD("Failed to start a proxy activity for payment flow: ", e);
                                        // A failure to open the proxy also ends with response code
                                        // 6, carrying the exception, so the listener is always
                                        // called.
                                        FutureUtils.completeAsLeft(
                                                flowFuture,
                                                BillingResult.create(6, "Failed to start payment flow", e)
                                        );
                                    }

                                    return;
                                }

                                FutureUtils.completeAsLeft(
                                        flowFuture,
                                        BillingResult.forWrongState(
                                                "LaunchBillingFlow",
                                                BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
                                                connState
                                        )
                                );
                            }
                    );

                    // Final delivery step. On the main thread, and only while the client is not
                    // closed, an error goes to onPurchasesUpdated with null purchases. A present
                    // list goes with OK, and an empty Optional produces no call.
                    FutureUtils.ifCompleted(
                            flowFuture,
                            flowResult -> {
                                if (stopWatch != null) {
                                    stopWatch.stop("[LaunchBillingFlow] Total", Logger::verbose);
                                }

                                scheduleOnMainThread(() ->
                                        getBillingConnectionStateInternal().ifNotClosed(() ->
                                                flowResult.voidFold(
                                                        l -> getListener().onPurchasesUpdated(l, null),
                                                        purchasesOptional -> purchasesOptional.ifPresent(purchases ->
                                                                getListener().onPurchasesUpdated(BillingResultHelper.OK, purchases)
                                                        )
                                                )
                                        )
                                );
                            },
                            threadPool.getExecutorService()
                    );
                }),
                threadPool.getExecutorService()
        );

        return BillingResultHelper.OK;
    }

    /**
     * Acknowledgement isn't offered by this client. The listener always gets NOT_SUPPORTED on the
     * main thread, with no state check, so even a closed client answers.
     */
    @Override
    public void acknowledgePurchase(
            @NonNull AcknowledgePurchaseParams params,
            @NonNull AcknowledgePurchaseResponseListener listener
    ) {
        scheduleOnMainThread(() ->
                listener.onAcknowledgePurchaseResponse(BillingResultHelper.NOT_SUPPORTED)
        );
    }

    /**
     * Consumes a purchase identified by its purchase token through the authenticated state's
     * purchase manager. A closed client returns without calling the listener. Otherwise the
     * listener gets OK with the original purchase token on success, or the error with a null
     * token.
     */
    @Override
    public void consumeAsync(
            @NonNull ConsumeParams params,
            @NonNull ConsumeResponseListener listener
    ) {
        if (getBillingConnectionStateInternal().isClosed()) {
            return;
        }

        final boolean isDebugEnabled = getConfig().getCommon().isDebugEnabled();
        final StartStopWatch stopWatch = isDebugEnabled ? new StartStopWatch() : null;

        FutureUtils.ifCompleted(
                FutureUtils.flatMapRight(
                        authenticateAsync(stopWatch != null ?
                                w -> w.stop("[Consume] Authenticated",
                                        Logger::verbose) :
                                null),
                        authPayload -> {
                            // The state check, the token parsing and the start of consumption all
                            // happen under the instance monitor. endConnection therefore can't
                            // close the client between the check and the purchase manager call.
                            synchronized (BillingClientImplPrivonor.this) {
                                final IBillingConnectionStatePrivonor connState =
                                        getBillingConnectionStateInternal();
                                if (!(connState instanceof BillingConnectionStatePrivonor.IAuthenticated)) {
                                    final BillingResult result = BillingResult.forWrongState(
                                            "Consume",
                                            BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
                                            connState
                                    );
                                    connState.ifNotClosed(() -> Logger.errorD(result.toString()));
                                    return FutureUtils.completedAsLeft(result);
                                }

                                // parse returns Left for a malformed token and Right with an empty
                                // Optional when no decoded token results. Both end as errors, and
                                // only a decoded token reaches consume.
                                return DecodedPurchaseTokenPrivonor
                                        .parse(params.getPurchaseToken())
                                        .fold(
                                                err -> FutureUtils.completedAsLeft(err.toBillingResult()),
                                                decodedPurchaseTokenOpt -> OptionalUtils.fold(
                                                        decodedPurchaseTokenOpt,
                                                        decodedPurchaseToken -> {
                                                            Logger.debug(
                                                                    "[Consume] Decoded a purchase token: (%s)",
                                                                    decodedPurchaseToken
                                                            );
                                                            // The purchase manager receives the current auth
                                                            // token, the decoded token and the consume-purchases
                                                            // retry profile. The future it returns becomes the
                                                            // result of this flatMapRight step.
                                                            return ((BillingConnectionStatePrivonor.IAuthenticated) connState)
                                                                    .getPurchaseManager()
                                                                    .consume(
                                                                            authPayload.authenticatorWithToken.authToken,
                                                                            params,
                                                                            decodedPurchaseToken,
                                                                            AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                                                                                    getConfig().getCommon().getRetryPolicies(),
                                                                                    RetryPolicies::getConsumePurchasesRetryProfileOverride,
                                                                                    RetryProfile::getDefault
                                                                            ),
                                                                            threadPool,
                                                                            stopWatch != null ?
                                                                                    w -> w.stop("[Consume] Purchase manager consumption",
                                                                                            Logger::verbose)
                                                                                            :
                                                                                            null
                                                                    );
                                                        },
                                                        () -> FutureUtils.completedAsLeft(
                                                                Error.of("A valid purchase token is required for consumption").toBillingResult()
                                                        )
                                                )
                                        );
                            }
                        },
                        threadPool.getExecutorService()
                ),
                result -> {
                    if (stopWatch != null) {
                        stopWatch.stop("[Consume] Total", Logger::verbose);
                    }

                    // The listener runs on the main thread only while the client is not closed. On
                    // success it receives the caller's own purchase token, not a value from the
                    // server.
                    scheduleOnMainThread(() ->
                            getBillingConnectionStateInternal().ifNotClosed(() ->
                                    result.voidFold(
                                            l -> listener.onConsumeResponse(l, null),
                                            r -> listener.onConsumeResponse(BillingResultHelper.OK, params.getPurchaseToken())
                                    )
                            )
                    );
                },
                threadPool.getExecutorService()
        );
    }

    /**
     * Checks a purchase token against the store. The token must decode and carry an original order
     * ID, and the order's current status must be PAID or DONE. Unlike the other calls this doesn't
     * run authenticateAsync, so it only works if an earlier call left the client authenticated.
     * The listener gets OK with the token, or an error with null.
     */
    @Override
    public void validateAsync(
            @NonNull ValidateParams params,
            @NonNull ValidateResponseListener listener
    ) {
        if (getBillingConnectionStateInternal().isClosed()) {
            return;
        }

        final boolean isClientDebugEnabled = getConfig().getCommon().isDebugEnabled();
        final StartStopWatch stopWatch = isClientDebugEnabled ? new StartStopWatch() : null;

        // Completed by the background task below with either an error or the validated token. The
        // completion hook at the end of the method turns it into the listener call.
        final CompletableFuture<Either<BillingResult, String>> future = new CompletableFuture<>();

        // Decoding runs on the executor, not on the caller's thread. Errors from decoding, from
        // the state check and from the order lookup all complete future as Left.
        CompletableFuture
                .runAsync(
                        () -> DecodedPurchaseTokenPrivonor
                                .parse(params.getPurchaseToken())
                                .flatMapRight(decodedPurchaseTokenOpt -> OptionalUtils.fold(
                                        decodedPurchaseTokenOpt,
                                        decodedPurchaseToken -> Either
                                                .ofOptional(
                                                        decodedPurchaseToken.getOriginalOrderId(),
                                                        () -> Error.of(
                                                                "Purchase doesn't have the original order ID associated with it (purchaseToken=%s)",
                                                                params.getPurchaseToken()
                                                        )
                                                )
                                                .mapRight(originalOrderId ->
                                                        Pair.create(originalOrderId, decodedPurchaseToken)
                                                ),
                                        () -> Either.left(
                                                Error.of("A valid purchase token is required for validation")
                                        )
                                ))
                                .voidFold(
                                        err -> FutureUtils.completeAsLeft(future, err.toBillingResult()),
                                        result -> {
                                            final long originalOrderId = result.first;
                                            final DecodedPurchaseTokenPrivonor decodedPurchaseToken = result.second;

                                            final IBillingConnectionStatePrivonor connState =
                                                    getBillingConnectionStateInternal();
                                            // The state must already be authenticated.
                                            // Disconnected, Connected or Closed all produce a
                                            // wrong-state error instead of starting
                                            // authentication.
                                            if (!connState.isAuthenticated()) {
                                                FutureUtils.completeAsLeft(future, BillingResult.forWrongState(
                                                        "Validate",
                                                        BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
                                                        connState
                                                ));
                                                return;
                                            }

                                            try {
                                                // This stopwatch times only the order lookup, while
                                                // the outer one times the whole call. It exists only
                                                // when the outer one does.
                                                final StartStopWatch localStopWatch = stopWatch != null ?
                                                        new StartStopWatch() :
                                                        null;

                                                FutureUtils.voidFold(
                                                        ((BillingConnectionStatePrivonor.IAuthenticated) connState)
                                                                .getStoreManager()
                                                                .queryOrderAsync(originalOrderId),
                                                        err -> {
                                                            Logger.errorD(err);
                                                            FutureUtils.completeAsLeft(
                                                                    future,
                                                                    Error
                                                                            .of(
                                                                                    "Failed to validate a purchase (purchaseToken=%s)",
                                                                                    params.getPurchaseToken()
                                                                            )
                                                                            .toBillingResult()
                                                            );
                                                        },
                                                        orderResponse -> {
                                                            if (localStopWatch != null) {
                                                                localStopWatch.stop(
                                                                        "[Validate] XStore order status",
                                                                        Logger::verbose
                                                                );
                                                            }

                                                            // Example: an order reported as PAID or DONE
                                                            // validates. A null status or any other status fails
                                                            // with response code 8 and a message naming the SKU
                                                            // and the original order ID.
                                                            final boolean isOrderPurchasable = Optional.ofNullable(orderResponse.getStatus())
                                                                    .filter(status ->
                                                                            status == OrderResponse.Status.PAID ||
                                                                                    status == OrderResponse.Status.DONE
                                                                    )
                                                                    .isPresent();

                                                            if (isOrderPurchasable) {
                                                                FutureUtils.completeAsRight(
                                                                        future,
                                                                        params.getPurchaseToken()
                                                                );
                                                            } else {
                                                                FutureUtils.completeAsLeft(
                                                                        future,
                                                                        BillingResult.create(
                                                                                8,
                                                                                String.format(
                                                                                        Locale.getDefault(),
                                                                                        "The specified purchase couldn't be validated (sku=%s originalOrderId=%s)",
                                                                                        decodedPurchaseToken.getSku(),
                                                                                        originalOrderId
                                                                                )
                                                                        )
                                                                );
                                                            }
                                                        },
                                                        threadPool.getExecutorService()
                                                );
                                            } catch (Exception e) {
                                                // Exceptions thrown while starting the lookup are
                                                // turned into an error result, so future still
                                                // completes and the listener is still called.
                                                final Error error = Error
                                                        .of(
                                                                e,
                                                                "Failed to validate a purchase (purchaseToken=%s)",
                                                                params.getPurchaseToken()
                                                        );
                                                Logger.errorD(error);
                                                FutureUtils.completeAsLeft(future, error.toBillingResult());
                                            }
                                        }
                                ),
                        threadPool.getExecutorService()
                );

        // On the main thread, and only while the client is not closed, the listener gets the error
        // with a null token, or OK with the token that passed validation.
        FutureUtils.ifCompleted(
                future,
                result -> {
                    if (stopWatch != null) {
                        stopWatch.stop("[Validate] Total", Logger::verbose);
                    }

                    scheduleOnMainThread(() ->
                            getBillingConnectionStateInternal().ifNotClosed(() ->
                                    result.voidFold(
                                            l -> listener.onValidateResponse(l, null),
                                            r -> listener.onValidateResponse(BillingResultHelper.OK, r)
                                    )
                            )
                    );
                },
                threadPool.getExecutorService()
        );
    }

    /**
     * Ends the client. An active state's event manager is shut down if present and the state
     * becomes Closed. A Disconnected or already Closed state is kept, but the executor is stopped
     * in every case. Afterwards startConnection reports SERVICE_DISCONNECTED for a closed client,
     * and no further work is scheduled.
     */
    @Override
    public void endConnection() {
        final ExecutorService executorService;

        synchronized (BillingClientImplPrivonor.this) {
            final IBillingConnectionStatePrivonor connState = getBillingConnectionStateInternal();

            // These states can't be disposed of
            if (!connState.isClosed() && !connState.isDisconnected()) {
                if (connState instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                    ((BillingConnectionStatePrivonor.IAuthenticated) connState)
                            .getEventManager()
                            .ifPresent(PrivonorEventManager::shutdown);

                    Logger.debug("Shutdown the event manager..");
                }

                setBillingConnectionState(BillingConnectionStatePrivonor.Closed.getInstance());

                Logger.debug("Switched to '%s'", getBillingConnectionStateInternal());
            }

            // Only the executor reference is read under the monitor. shutdownNow runs after the
            // lock is released, and per ExecutorService it interrupts running tasks and drops
            // those still queued.
            executorService = threadPool.getExecutorService();
        }

        executorService.shutdownNow();
    }

    /**
     * Billing config isn't supported. The listener always gets NOT_SUPPORTED and a null config on
     * the main thread, with no state check.
     */
    @Override
    public void getBillingConfigAsync(
            @NonNull GetBillingConfigParams params,
            @NonNull BillingConfigResponseListener listener
    ) {
        scheduleOnMainThread(() ->
                listener.onBillingConfigResponse(BillingResultHelper.NOT_SUPPORTED, null)
        );
    }

    /**
     * Answers product detail queries from one catalog fetch per authenticated session. The first
     * query after authentication starts fetching every virtual item. Each distinct query signature
     * then gets one shared request derived from that fetch, and it is reference-counted so
     * concurrent callers with the same signature wait on the same future. Results reach the
     * listener on the main thread unless the client is closed.
     */
    @Override
    public void queryProductDetailsAsync(
            @NonNull QueryProductDetailsParams params,
            @NonNull ProductDetailsResponseListener listener
    ) {
        if (getBillingConnectionStateInternal().isClosed()) {
            return;
        }

        final ConfigWithoutIntegration.Common commonConfig = getConfig().getCommon();
        final boolean isDebugEnabled = commonConfig.isDebugEnabled();

        final StartStopWatch stopWatch = isDebugEnabled ? new StartStopWatch() : null;

        // An authentication error goes directly to the listener. A success enters the synchronized
        // block that picks or creates the request.
        FutureUtils.voidFold(
                authenticateAsync(stopWatch != null ?
                        w -> w.stop("[QueryProductDetails] Authenticated",
                                Logger::verbose) :
                        null),
                err -> scheduleOnMainThread(() ->
                        getBillingConnectionStateInternal().ifNotClosed(() ->
                                listener.onProductDetailsResponse(err, null)
                        )
                ),
                authPayload -> {
                    // The signature identifies equivalent queries. It is the key under which an
                    // in-flight request is cached and shared.
                    final QueryProductDetailsParams.Signature querySignature = params.getSignature();

                    synchronized (BillingClientImplPrivonor.this) {
                        // Right holds an existing request, left holds the state to create a new one in
                        Optional<Either<BillingConnectionStatePrivonor.AuthenticatedWithProducts,
                                QueryProductsDetailsRequest>> actionOptional;

                        final IBillingConnectionStatePrivonor connState = getBillingConnectionStateInternal();

                        // AuthenticatedWithProducts is checked first. Its catalog fetch already
                        // exists, so at most a per-signature request needs to be created.
                        if (connState instanceof BillingConnectionStatePrivonor.AuthenticatedWithProducts) {
                            final BillingConnectionStatePrivonor.AuthenticatedWithProducts connState_ =
                                    (BillingConnectionStatePrivonor.AuthenticatedWithProducts) connState;

                            final HashMap<QueryProductDetailsParams.Signature, QueryProductsDetailsRequest> productsRequests = connState_.productsRequests;

                            final QueryProductsDetailsRequest existingRequest = productsRequests.get(
                                    querySignature
                            );

                            if (existingRequest != null) {
                                // withIncRefCount returns a new request object, so the map entry
                                // is replaced rather than changed. The count tracks how many
                                // callers still wait on that request.
                                final QueryProductsDetailsRequest newRequest = existingRequest.withIncRefCount();

                                productsRequests.replace(querySignature, newRequest);

                                actionOptional = Optional.of(Either.right(newRequest));

                                Logger.debug(
                                        "Found an existing pending request for products details in the cache (signature=%s refCount=%d)",
                                        querySignature,
                                        newRequest.refCount
                                );
                            } else {
                                actionOptional = Optional.of(Either.left(connState_));

                                Logger.debug(
                                        "No existing pending request for products details could be found in the cache (signature=%s)",
                                        querySignature
                                );
                            }
                        } else if (connState instanceof BillingConnectionStatePrivonor.Authenticated) {
                            // First query in this authenticated session. The full catalog fetch
                            // starts now, and the state becomes AuthenticatedWithProducts holding
                            // its future, so later queries of any signature reuse that single
                            // fetch.
                            final BillingConnectionStatePrivonor.Authenticated connState_ =
                                    (BillingConnectionStatePrivonor.Authenticated) connState;

                            // An explicit locale override wins. Without one, the device locale is
                            // used only when falling back is enabled; otherwise no locale is sent.
                            final Optional<LocaleInfo> localeInfo = OptionalUtils.or(
                                    commonConfig.getLocaleOverride(),
                                    () -> OptionalUtils.of(
                                            commonConfig.isFallbackToDeviceLocale(),
                                            LocaleInfo::getDefault
                                    )
                            );

                            // The fetch asks for a total of 50, which is also the clamp inside
                            // fetchVirtualItemsAsync. Paging stops once the state is no longer
                            // authenticated, and the whole fetch is retried under the
                            // query-products profile.
                            final BillingConnectionStatePrivonor.AuthenticatedWithProducts newConnState =
                                    new BillingConnectionStatePrivonor.AuthenticatedWithProducts(
                                            connState_,
                                            FutureUtils.runWithRetry(
                                                    () -> fetchVirtualItemsAsync(
                                                            50,
                                                            localeInfo.orElse(null),
                                                            (offset, limit) -> checkIfAuthenticatedForPagedFetcher(
                                                                    offset,
                                                                    limit,
                                                                    getBillingConnectionStateInternal(),
                                                                    "QueryProductDetails"
                                                            ),
                                                            connState_.getStoreManager(),
                                                            commonConfig.isFetchPersonalizedProductsOnly(),
                                                            commonConfig.isUseGeoLocaleOnProductQuery(),
                                                            threadPool,
                                                            stopWatch != null ?
                                                                    w -> w.stop("[QueryProductDetails] Fetched virtual items",
                                                                            Logger::verbose)
                                                                    :
                                                                    null
                                                    ),
                                                    AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                                                            commonConfig.getRetryPolicies(),
                                                            RetryPolicies::getQueryProductsRetryProfileOverride,
                                                            RetryProfile::getDefault
                                                    ),
                                                    threadPool.getExecutorService()
                                            )
                                    );

                            setBillingConnectionState(newConnState);

                            actionOptional = Optional.of(Either.left(newConnState));

                            Logger.debug(
                                    "Fetching virtual items from the server (request_signature=%s)",
                                    querySignature
                            );
                        } else {
                            // In any other state no request is made. The wrong-state message is
                            // logged unless the client is closed, and the empty action below
                            // answers the listener with response code 6.
                            connState.ifNotClosed(() -> {
                                final String errorMsg = MiscUtils.buildWrongConnectionStateErrorMessage(
                                        "[QueryProductDetails]",
                                        BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
                                        connState
                                );
                                Logger.debug(errorMsg);
                            });

                            actionOptional = Optional.empty();
                        }

                        // Right unwraps an existing shared request. Left builds a new request from
                        // the state's catalog future and caches it under the signature, all inside
                        // the monitor, so two callers with the same signature can't both create
                        // one.
                        OptionalUtils.voidFold(
                                actionOptional.map(
                                        action -> action.getRightOr(connState_ -> {
                                                    final QueryProductsDetailsRequest request = createQueryProductsDetailsRequest(
                                                            params,
                                                            connState_.fetchedVirtualItemsFuture,
                                                            commonConfig.isSkipNonExistentProductsOnQuery(),
                                                            this.threadPool,
                                                            stopWatch != null ?
                                                                    w -> w.stop("[QueryProductDetails] Parsed virtual items",
                                                                            Logger::verbose)
                                                                    :
                                                                    null
                                                    );

                                                    // Caching the request
                                                    connState_.productsRequests.put(
                                                            params.getSignature(),
                                                            request
                                                    );

                                                    Logger.debug(
                                                            "Created and cached a new unique product details request (signature=%s)",
                                                            querySignature
                                                    );

                                                    return request;
                                                }
                                        )
                                ),
                                request -> FutureUtils.ifCompleted(
                                        request.future,
                                        result -> {
                                            // Each completing caller releases its reference under
                                            // the monitor. The entry stays while withDecRefCount
                                            // returns a new request and is removed when it returns
                                            // empty.
                                            synchronized (BillingClientImplPrivonor.this) {
                                                // The state is read again because it may have
                                                // changed, for instance to Closed, while the request
                                                // ran. The cache is then left alone.
                                                if (getBillingConnectionStateInternal() instanceof
                                                        BillingConnectionStatePrivonor.AuthenticatedWithProducts) {

                                                    final BillingConnectionStatePrivonor.AuthenticatedWithProducts currentConnState =
                                                            (BillingConnectionStatePrivonor.AuthenticatedWithProducts)
                                                                    getBillingConnectionStateInternal();

                                                    final HashMap<QueryProductDetailsParams.Signature, QueryProductsDetailsRequest> productsRequests =
                                                            currentConnState.productsRequests;

                                                    final QueryProductsDetailsRequest existingRequest = productsRequests.get(
                                                            querySignature
                                                    );

                                                    if (existingRequest != null) {
                                                        OptionalUtils.voidFold(
                                                                existingRequest.withDecRefCount(),
                                                                newRequest -> {
                                                                    productsRequests.replace(
                                                                            querySignature,
                                                                            newRequest
                                                                    );

                                                                    Logger.debug(
                                                                            "Removed reference to the products details request (signature=%s refCount=%d)",
                                                                            querySignature,
                                                                            newRequest.refCount
                                                                    );
                                                                },
                                                                () -> {
                                                                    productsRequests.remove(querySignature);

                                                                    Logger.debug(
                                                                            "Removed the products details request from the cache (signature=%s)",
                                                                            querySignature
                                                                    );
                                                                }
                                                        );
                                                    }
                                                }
                                            }

                                            if (stopWatch != null) {
                                                stopWatch.stop("[QueryProductDetails] Total",
                                                        Logger::verbose);
                                            }

                                            // Delivery happens after the lock is released, on the
                                            // main thread and only while the client is not closed.
                                            // A Left goes with null details, a Right with OK.
                                            scheduleOnMainThread(() ->
                                                    getBillingConnectionStateInternal().ifNotClosed(() ->
                                                            result.voidFold(
                                                                    l -> listener.onProductDetailsResponse(l, null),
                                                                    r -> listener.onProductDetailsResponse(BillingResultHelper.OK, r)
                                                            )
                                                    )
                                            );
                                        },
                                        threadPool.getExecutorService()
                                ),
                                () -> scheduleOnMainThread(() ->
                                        getBillingConnectionStateInternal().ifNotClosed(() ->
                                                listener.onProductDetailsResponse(
                                                        BillingResult.create(
                                                                6,
                                                                "Failed to create a product details query request"
                                                        ),
                                                        null
                                                )
                                        )
                                )
                        );
                    }
                },
                threadPool.getExecutorService()
        );
    }

    /**
     * Purchase history isn't supported. The listener always gets NOT_SUPPORTED and null on the
     * main thread.
     */
    @Override
    public void queryPurchaseHistoryAsync(
            @NonNull QueryPurchaseHistoryParams queryPurchaseHistoryParams,
            @NonNull PurchaseHistoryResponseListener listener
    ) {
        scheduleOnMainThread(() ->
                listener.onPurchaseHistoryResponse(BillingResultHelper.NOT_SUPPORTED, null)
        );
    }

    /**
     * Returns the purchases owned by the user via the authenticated state's purchase manager.
     * Concurrent calls share one pending query: the first stores its future in the state, later
     * calls wait on it, and the future is cleared from the state once it completes. A closed
     * client returns without calling the listener.
     */
    @Override
    public void queryPurchasesAsync(
            @NonNull QueryPurchasesParams queryPurchasesParams,
            @NonNull PurchasesResponseListener listener
    ) {
        if (getBillingConnectionStateInternal().isClosed()) {
            return;
        }

        final boolean isDebugEnabled = getConfig().getCommon().isDebugEnabled();
        final StartStopWatch stopWatch = isDebugEnabled ? new StartStopWatch() : null;

        FutureUtils.ifCompleted(
                FutureUtils.flatMapRight(
                        authenticateAsync(stopWatch != null ?
                                w -> w.stop("[QueryPurchases] Authenticated",
                                        Logger::verbose) :
                                null),
                        authPayload -> {
                            synchronized (BillingClientImplPrivonor.this) {
                                final IBillingConnectionStatePrivonor connState =
                                        getBillingConnectionStateInternal();
                                // A wrong-state error is logged unless the client is closed, and
                                // it is returned as Left, which the listener receives as the
                                // result.
                                if (!(connState instanceof BillingConnectionStatePrivonor.IAuthenticated)) {
                                    final Error error = Error.of(MiscUtils.buildWrongConnectionStateErrorMessage(
                                            "[QueryPurchases]",
                                            BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
                                            connState
                                    ));
                                    connState.ifNotClosed(() -> Logger.errorD(error));
                                    return FutureUtils.completedAsLeft(error.toBillingResult());
                                }

                                final BillingConnectionStatePrivonor.IAuthenticated connState_ =
                                        (BillingConnectionStatePrivonor.IAuthenticated) connState;

                                // mapRight extracts the purchase list from the shared QueryResult,
                                // so each caller waiting on the same query gets the same list.
                                return FutureUtils.mapRight(
                                        OptionalUtils.fold(
                                                connState_.getPurchasesQueryFuture(),
                                                future -> {
                                                    Logger.debug("Found a pending purchases fetch request, waiting on it..");

                                                    return future;
                                                },
                                                () -> {
                                                    Logger.debug("No pending purchases fetch request found, creating a new one..");

                                                    // The query uses the current auth token and the
                                                    // query-purchases retry profile.
                                                    final CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> future =
                                                            connState_.getPurchaseManager().query(
                                                                    authPayload.authenticatorWithToken.authToken,
                                                                    queryPurchasesParams,
                                                                    AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                                                                            getConfig().getCommon().getRetryPolicies(),
                                                                            RetryPolicies::getQueryPurchasesRetryProfileOverride,
                                                                            RetryProfile::getDefault
                                                                    ),
                                                                    threadPool,
                                                                    stopWatch != null ?
                                                                            w -> w.stop("[QueryPurchases] Fetched purchases",
                                                                                    Logger::verbose)
                                                                            :
                                                                            null
                                                            );

                                                    // Storing the future in the state while still
                                                    // holding the monitor is what lets the next caller
                                                    // find it instead of starting a second query.
                                                    setBillingConnectionState(
                                                            connState_.withPurchasesQueryFutureI(future)
                                                    );

                                                    FutureUtils.ifCompleted(
                                                            future,
                                                            result -> {
                                                                // Clearing runs under the monitor against the
                                                                // current state, which may be a newer object than
                                                                // the one captured above. Any pending purchase query
                                                                // future is removed from it, so the next call starts
                                                                // a fresh query.
                                                                synchronized (BillingClientImplPrivonor.this) {
                                                                    if (getBillingConnectionStateInternal() instanceof
                                                                            BillingConnectionStatePrivonor.IAuthenticated) {

                                                                        final BillingConnectionStatePrivonor.IAuthenticated currentConnState =
                                                                                (BillingConnectionStatePrivonor.IAuthenticated)
                                                                                        getBillingConnectionStateInternal();

                                                                        currentConnState
                                                                                .getPurchasesQueryFuture()
                                                                                .ifPresent(f -> {
                                                                                    Logger.debug("Removing existing pending purchases fetch request");

                                                                                    setBillingConnectionState(
                                                                                            currentConnState.withPurchasesQueryFutureI(null)
                                                                                    );
                                                                                });
                                                                    }
                                                                }
                                                            },
                                                            threadPool.getExecutorService()
                                                    );

                                                    return future;
                                                }
                                        ),
                                        PrivonorPurchaseManager.QueryResult::getPurchases,
                                        threadPool.getExecutorService()
                                );
                            }
                        },
                        threadPool.getExecutorService()
                ),
                result -> {
                    if (stopWatch != null) {
                        stopWatch.stop("[QueryPurchases] Total", Logger::verbose);
                    }

                    scheduleOnMainThread(() ->
                            getBillingConnectionStateInternal().ifNotClosed(() -> result.voidFold(
                                    l -> listener.onQueryPurchasesResponse(l, null),
                                    r -> listener.onQueryPurchasesResponse(BillingResultHelper.OK, r)
                            ))
                    );
                },
                threadPool.getExecutorService()
        );
    }

    /**
     * Starts the one-time initialization. Only a Disconnected client actually connects: it
     * switches to Connecting under the monitor, finishes the setup on the executor and reports to
     * the listener on the main thread. Any other state is reported immediately: OK if connected,
     * ALREADY_CONNECTING, SERVICE_DISCONNECTED after endConnection, or a wrong-state error
     * otherwise.
     */
    @Override
    public void startConnection(@NonNull BillingClientStateListener listener) {
        final ConfigWithoutIntegration.Common commonConfig = getConfig().getCommon();
        final StartStopWatch stopWatch = commonConfig.isDebugEnabled() ?
                new StartStopWatch() :
                null;

        final Optional<IBillingConnectionStatePrivonor> connState;

        synchronized (BillingClientImplPrivonor.this) {
            if (getBillingConnectionStateInternal().isDisconnected()) {
                Logger.verbose(
                        "Client has started the initialization process (version: %s)",
                        "3.0.27"
                );

                // Setting Connecting inside the same synchronized block as the Disconnected check
                // means a second concurrent call sees Connecting and gets ALREADY_CONNECTING
                // instead of starting again.
                setBillingConnectionState(
                        BillingConnectionStatePrivonor.Connecting.getInstance()
                );

                // The setup task takes the monitor on the executor, so the Connecting check and
                // the switch to Connected form one step for all other synchronized code,
                // endConnection included.
                CompletableFuture.runAsync(
                        () -> {
                            synchronized (BillingClientImplPrivonor.this) {
                                // The setup is kept as a Runnable inside Right and runs only if
                                // the state is still Connecting. If endConnection closed the
                                // client meanwhile, the chain yields an empty Optional and the
                                // listener is never called. Any other state yields a wrong-state
                                // error.
                                Either.right((Runnable)() -> {
                                    try {
                                        final ConfigWithoutIntegration.Payments.Activity activity =
                                                getConfig().getPayments().getActivity();

                                        // Browser provider blacklists, provider weights and the
                                        // trusted web activity fallback are passed to BrowserUtils
                                        // only for the embedded-browser activity type. For other
                                        // types BrowserUtils keeps whatever it already holds.
                                        if (activity instanceof
                                                ConfigWithoutIntegration.Payments.Activity.EmbeddedBrowser) {
                                            final ConfigWithoutIntegration.Payments.Activity.EmbeddedBrowser browserConfig =
                                                    (ConfigWithoutIntegration.Payments.Activity.EmbeddedBrowser)activity;

                                            BrowserUtils.setUserBlacklistedProviders(
                                                    browserConfig.getBlacklistedProviders()
                                            );

                                            BrowserUtils.setEmbeddedProviderBlacklistEnabled(
                                                    browserConfig.isInternalProviderBlacklistEnabled()
                                            );

                                            BrowserUtils.setUserBlacklistedTWAProviders(
                                                    browserConfig.getBlacklistedTWAProviders()
                                            );

                                            BrowserUtils.setEmbeddedTWAProviderBlacklistEnabled(
                                                    browserConfig.isInternalTWAProviderBlacklistEnabled()
                                            );

                                            BrowserUtils.setUserProviderWeights(
                                                    browserConfig.getProviderWeights()
                                            );

                                            BrowserUtils.setUserFallbackToFirstAvailableTWA(
                                                    browserConfig.isFallbackToFirstAvailableTWAProvider()
                                            );
                                        }

                                        // Gets or creates the payment cache instance for the
                                        // context. Any exception from this try block is logged as
                                        // a warning, and the connection still proceeds to
                                        // Connected.
                                        PayStationCache.Companion.getInstance(getContext());
                                    } catch (Exception e) {
                                        Logger.warn(e, "Failed to initialize the PayStation cache");
                                    }

                                    setBillingConnectionState(BillingConnectionStatePrivonor.Connected.getInstance());
                                })
                                        .flatMapRight(cont -> {
                                            if (getBillingConnectionStateInternal().isConnecting()) {
                                                return Either.right(cont);
                                            } else {
                                                return Either.left(
                                                        OptionalUtils.of(
                                                                !getBillingConnectionStateInternal().isClosed(),
                                                                () -> BillingResult.forWrongState(
                                                                        "Connecting",
                                                                        BillingConnectionStatePrivonor.Connecting.getStaticName(),
                                                                        getBillingConnectionStateInternal()
                                                                )
                                                        )
                                                );
                                            }
                                        })
                                        .getLeftOr(cont -> {
                                            cont.run();

                                            // Running the setup always reports OK, because
                                            // failures inside it are caught and only logged.
                                            return Optional.of(BillingResultHelper.OK);
                                        })
                                        .ifPresent(result -> {
                                            if (stopWatch != null) {
                                                stopWatch.stop("[StartConnection] Total", Logger::verbose);
                                            }

                                            // On the main thread, a result other than 0 first ends
                                            // the client via endConnection, and then the listener
                                            // hears the result. A successful connection also
                                            // starts authentication right away unless deferred
                                            // authentication is configured, and that
                                            // authentication's result isn't awaited here.
                                            scheduleOnMainThread(() -> {
                                                if (result.getResponseCode() != 0) {
                                                    endConnection();
                                                }

                                                listener.onBillingSetupFinished(result);

                                                if (result.getResponseCode() == 0 &&
                                                        !commonConfig.isDeferredAuthenticationEnabled()) {
                                                    BillingClientImplPrivonor.this.authenticateAsync(stopWatch != null ?
                                                            w -> w.stop("[StartConnection] Authenticated",
                                                                    Logger::verbose) :
                                                            null);
                                                }
                                            });
                                        });
                            }
                        },
                        threadPool.getExecutorService()
                );

                // Empty means a connection attempt was started. Otherwise the state is captured
                // under the lock and reported after the lock is released.
                connState = Optional.empty();
            } else {
                connState = Optional.of(connectionState);
            }
        }

        connState.ifPresent(state -> {
            if (state.isConnected()) {
                Logger.warn("Client is already initialized. No need to re-initialize");

                scheduleOnMainThread(
                        () -> listener.onBillingSetupFinished(BillingResultHelper.OK)
                );

                return;
            }

            if (state.isConnecting()) {
                Logger.warn("Client is already being initialized");

                scheduleOnMainThread(
                        () -> listener.onBillingSetupFinished(BillingResultHelper.ALREADY_CONNECTING)
                );

                return;
            }

            if (state.isClosed()) {
                Logger.warn("Client has already been disposed of and cannot be re-used, create a new instance instead");

                scheduleOnMainThread(() ->
                        listener.onBillingSetupFinished(
                                BillingResultHelper.SERVICE_DISCONNECTED
                        )
                );

                return;
            }

            // Any state not matched above gets an error naming Disconnected as the expected state,
            // logged as a warning and sent to the listener.
            final Error error = Error.of(
                    MiscUtils.buildWrongConnectionStateErrorMessage(
                            "Client initialization has been attempted while in a",
                            BillingConnectionStatePrivonor.Disconnected.getInstance().toString(),
                            state
                    )
            );

            Logger.warn(error.toString());

            scheduleOnMainThread(() ->
                    listener.onBillingSetupFinished(error.toBillingResult())
            );
        });
    }

    @Override
    public IBillingConnectionState getBillingConnectionState() {
        return getBillingConnectionStateInternal();
    }

    /**
     * Only PRODUCT_DETAILS is reported as supported. Each other known feature type returns its own
     * unsupported result, and an unrecognized string returns UNKNOWN_FEATURE.
     */
    @Override
    public BillingResult isFeatureSupported(@BillingClient.FeatureType String featureType) {
        switch (featureType) {
            case BillingClient.FeatureType.PRODUCT_DETAILS:
                return BillingResultHelper.OK;
            case BillingClient.FeatureType.SUBSCRIPTIONS:
                return BillingResultHelper.SUBSCRIPTIONS_UNSUPPORTED;
            case BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE:
                return BillingResultHelper.SUBSCRIPTIONS_UPDATE_UNSUPPORTED;
            case BillingClient.FeatureType.PRICE_CHANGE_CONFIRMATION:
                return BillingResultHelper.PRICE_CHANGE_CONFIRMATION_UNSUPPORTED;
            case BillingClient.FeatureType.IN_APP_MESSAGING:
                return BillingResultHelper.INAPP_MESSAGES_UNSUPPORTED;
            case BillingClient.FeatureType.BILLING_CONFIG:
                return BillingResultHelper.BILLING_CONFIG_UNSUPPORTED;
            case BillingClient.FeatureType.ALTERNATIVE_BILLING_ONLY:
                return BillingResultHelper.ALTERNATE_BILLING_UNSUPPORTED;
            default:
                return BillingResultHelper.UNKNOWN_FEATURE;
        }
    }

    /**
     * Runs authenticateAsync and hands the resulting auth token, or the error with null, to the
     * callback on the main thread. A closed client returns without a callback. Unlike the listener
     * calls elsewhere, this callback isn't wrapped in ifNotClosed. When an earlier authentication
     * has finished, this call runs a re-authentication.
     */
    @Override
    public void getAuthenticationToken(@NonNull IAuthenticationTokenCallback callback) {
        if (getBillingConnectionStateInternal().isClosed()) {
            return;
        }

        final boolean isDebugEnabled = getConfig().getCommon().isDebugEnabled();
        final StartStopWatch stopWatch = isDebugEnabled ? new StartStopWatch() : null;

        FutureUtils.ifCompleted(
                authenticateAsync(stopWatch != null ?
                        w -> w.stop("[GetAuthenticationToken] Authenticated",
                                Logger::verbose) :
                        null),
                result -> scheduleOnMainThread(() ->
                        result.voidFold(
                                l -> callback.onAuthenticationTokenReceived(l, null),
                                r -> callback.onAuthenticationTokenReceived(BillingResultHelper.OK, r.authenticatorWithToken.authToken)
                        )
                ),
                threadPool.getExecutorService()
        );
    }

    /**
     * Splits the configured redirect URI into scheme and host. Without a URI it returns app and
     * xpayment plus the package name, the same parts as the default redirect URL string in
     * createOrderAsync. Parts of a configured URI may be null, and callers skip null parts.
     */
    private static RedirectUrl makePaymentRedirectUrl(Context context, ConfigWithoutIntegration.Payments paymentsConfig) {
        return Optional
                .ofNullable(paymentsConfig.getRedirectUri())
                .map(uri -> new RedirectUrl(uri.getScheme(), uri.getHost()))
                .orElseGet(() -> new RedirectUrl("app", "xpayment." + context.getPackageName()));
    }

    /**
     * Callers that derive a state through withAuthFutureI or withPurchasesQueryFutureI store the
     * result here. The productsRequests map of AuthenticatedWithProducts is the exception: it is
     * changed in place under the monitor.
     */
    private void setBillingConnectionState(@NonNull IBillingConnectionStatePrivonor connState) {
        connectionState = connState;
    }

    /**
     * A plain volatile read. Code that must act on the value before it changes takes the instance
     * monitor first and reads again inside it.
     */
    @NonNull
    private IBillingConnectionStatePrivonor getBillingConnectionStateInternal() {
        return connectionState;
    }

    /**
     * Performs the initial authentication when connected, or re-authenticates on top of an already finished authentication <br/>
     * Initializes the Privonor subsystems and starts the event manager whenever a new token is received
     */
    private CompletableFuture<Either<BillingResult, AuthPayload>> authenticateAsync(@Nullable Consumer<StartStopWatch> stopper) {
        // A non-null stopper turns timing on. It is called with this method's own stopwatch once
        // the returned future completes, whether authentication succeeded or failed.
        final boolean debugEnabled = stopper != null;
        final StartStopWatch stopWatch = debugEnabled ? new StartStopWatch() : null;

        final Config.Integration.Privonor.Authentication authenticationConfig = integration.getAuthentication();

        // Both the initial authentication and every re-authentication retry under the authenticate
        // retry profile.
        final AsyncRetryScheduler.RetryPolicy authRetryPolicy = AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                getConfig().getCommon().getRetryPolicies(),
                RetryPolicies::getAuthenticateRetryProfileOverride,
                RetryProfile::getDefault
        );

        // The whole decision runs under the monitor, so concurrent callers see the state the first
        // caller wrote. This is what makes a pending authentication shared instead of duplicated.
        synchronized (BillingClientImplPrivonor.this) {
            final IBillingConnectionStatePrivonor connState = getBillingConnectionStateInternal();

            final Either<CompletableFuture<Either<BillingResult, AuthPayload>>, BillingConnectionStatePrivonor.IAuthenticated> connectedState;

            // From Connected, a fresh authentication starts, and the objects of the authenticated
            // session are created with it: optional event manager, purchase manager and store
            // manager.
            if (connState instanceof BillingConnectionStatePrivonor.Connected) {
                final BillingConnectionStatePrivonor.Connected connState_ =
                        (BillingConnectionStatePrivonor.Connected) connState;

                Logger.debug("Performing initial authentication.");

                final CompletableFuture<Either<BillingResult, AuthenticatorWithToken>> authFuture =
                        FutureUtils.runWithRetry(
                                () -> AuthenticatorFactory.authenticate(
                                        authenticationConfig,
                                        getContext(),
                                        threadPool
                                ),
                                authRetryPolicy,
                                threadPool.getExecutorService()
                        );

                // An events config selects the event-driven purchase manager with its own event
                // manager. Without one, the inventory-based manager is used and no event manager
                // exists.
                final Optional<Config.Integration.Privonor.Events> events = Optional.ofNullable(
                        integration.getEvents()
                );

                final PrivonorEventManager eventManager;
                final PrivonorPurchaseManager purchaseManager;

                if (events.isPresent()) {
                    final Config.Integration.Privonor.Events events_ = events.get();

                    Logger.debug(
                            "Created an event manager:\n\tDefaultQueryPeriod=%s\n\tQueryPeriodWhenExpecting=%s\n\tHandleExternalFreePurchases=%s\n\tHasCustomListener=%s",
                            events_.getDefaultQueryPeriod() != null ?
                                    events_.getDefaultQueryPeriod().getPeriodMillis() + "ms" :
                                    "off",
                            (events_.getQueryProfileIfExpectingPurchases() != null) ?
                                    String.format(
                                            Locale.getDefault(),
                                            "%dms (timeout=%dms max_tick_count=%s)",
                                            events_.getQueryProfileIfExpectingPurchases().getPeriod().getPeriodMillis(),
                                            events_.getQueryProfileIfExpectingPurchases().getTimeoutMillis(),
                                            events_.getQueryProfileIfExpectingPurchases().getMaxTickCount() > 0 ?
                                                    events_.getQueryProfileIfExpectingPurchases().getMaxTickCount() :
                                                    "n/a"
                                    ) :
                                    "off",
                            events_.isExternalFreePurchaseHandlingEnabled() ? "yes" : "no",
                            events_.getEventListener() != null
                    );

                    //noinspection resource
                    eventManager = new PrivonorEventManager(
                            getConfig().getCommon(),
                            focusMonitor,
                            threadPool
                    );

                    // A default query period applies an infinite query profile with that period
                    // under a fixed internal name. Without a period, only profiles applied
                    // elsewhere affect the event manager.
                    if (events_.getDefaultQueryPeriod() != null) {
                        //noinspection resource
                        eventManager.applyQueryProfile(
                                "__internal_default_query_profile__",
                                EventQueryProfile.createInfinite(events_.getDefaultQueryPeriod())
                        );
                    }

                    // Purchases found by the event-driven manager go straight to
                    // onPurchasesUpdated on the main thread, one purchase per call. Errors are
                    // only logged and reach no listener.
                    purchaseManager = new PrivonorPurchaseManagerEvents(
                            events_,
                            eventManager,
                            result -> result.voidFold(
                                    Logger::error,
                                    purchase -> MainThreadScheduler.schedule(() ->
                                            getListener().onPurchasesUpdated(
                                                    BillingResultHelper.OK,
                                                    Collections.singletonList(purchase)
                                            )
                                    )
                            )
                    );

                    // The developer's event listener is attached to the event manager. When its
                    // onEvent returns true the manager receives CONSUME, and when it returns false
                    // it receives an empty result.
                    if (events_.getEventListener() != null) {
                        //noinspection resource
                        eventManager.addListener(
                                e -> OptionalUtils.of(
                                        events_.getEventListener().onEvent(e),
                                        () -> PrivonorEventManager.ListenerResult.CONSUME
                                )
                        );
                    }
                } else {
                    eventManager = null;

                    // Without events, purchases come from the inventory manager, constructed with
                    // 50 and a callback that stops paging when checkIfAuthenticatedForPagedFetcher
                    // finds the state no longer authenticated.
                    purchaseManager = new PrivonorPurchaseManagerInventory(
                            50,
                            (offset, limit, src) -> checkIfAuthenticatedForPagedFetcher(
                                    offset,
                                    limit,
                                    getBillingConnectionStateInternal(),
                                    src
                            )
                    );
                }

                Logger.debug("Purchase query manager: " + purchaseManager.getClass().getSimpleName());

                // The new Authenticated state wraps the auth future with a failure hook. A Left is
                // logged and, on the main thread, an authenticated state is rolled back to
                // Connected, so the next call starts a fresh initial authentication. The state is
                // stored further below, after its future gains post-processing.
                connectedState = Either.right(
                        new BillingConnectionStatePrivonor.Authenticated(
                                connState_,
                                FutureUtils.mapLeft(
                                        authFuture,
                                        billingResult -> {
                                            Logger.errorD("Authentication failed: " + billingResult.toString());

                                            scheduleOnMainThread(() -> {
                                                if (getBillingConnectionStateInternal() instanceof
                                                        BillingConnectionStatePrivonor.IAuthenticated) {

                                                    setBillingConnectionState(BillingConnectionStatePrivonor.Connected.getInstance());
                                                }
                                            });

                                            return billingResult;
                                        },
                                        threadPool.getExecutorService()
                                ),
                                eventManager,
                                purchaseManager,
                                new PrivonorStoreManager(integration.getAuthentication().getProjectId())
                        )
                );
            } else if (connState instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                final BillingConnectionStatePrivonor.IAuthenticated connState_ =
                        (BillingConnectionStatePrivonor.IAuthenticated) connState;

                Logger.debug("Already authenticated, re-using current state (or re-authenticating if needed)");

                final CompletableFuture<Either<BillingResult, AuthPayload>> future =
                        connState_.getAuthFuture();

                // Every call after completion runs reauthenticate on the previous payload, so each
                // public operation refreshes the token. A previous Left stays Left without
                // re-authenticating, and the rollback hook above handles that case.
                if (future.isDone()) {
                    // A finished authentication is chained with a re-authentication
                    connectedState = Either.right(
                            connState_.withAuthFutureI(
                                    FutureUtils.flatMapRight(
                                            future,
                                            newAuthPayload -> FutureUtils.runWithRetry(
                                                    () -> newAuthPayload.authenticatorWithToken.reauthenticate(
                                                            getContext(),
                                                            threadPool
                                                    ),
                                                    authRetryPolicy,
                                                    threadPool.getExecutorService()
                                            ),
                                            threadPool.getExecutorService()
                                    )
                            )
                    );
                } else {
                    // A pending authentication is returned as it is. Left here means the future is
                    // used directly, skipping both the post-processing and the state write below.
                    connectedState = Either.left(future);
                }
            } else {
                // Any state that is neither Connected nor authenticated gets an already completed
                // wrong-state error naming Connected as the expected state.
                connectedState = Either.left(
                        FutureUtils.completedAsLeft(
                                BillingResult.forWrongState(
                                        "Authentication",
                                        BillingConnectionStatePrivonor.Connected.getStaticName(),
                                        connState
                                )
                        )
                );
            }

            // For a new or chained authentication, the future gains post-processing and the new
            // state is stored before returning. Concurrent callers then find this future as the
            // pending one.
            final CompletableFuture<Either<BillingResult, AuthPayload>> futureResult = connectedState
                    .getLeftOr(connState_ -> {
                        final BillingConnectionStatePrivonor.IAuthenticated newConnState =
                                connState_.withAuthFutureI(
                                        FutureUtils.map(
                                                connState_.getAuthFuture(),
                                                result -> result.flatMapRight(authPayload -> {
                                                    // Only a payload with a new token sets up analytics
                                                    // and XInventory, updates the store manager's token
                                                    // and starts the event manager. A payload without a
                                                    // new token passes through unchanged.
                                                    if (authPayload instanceof AuthPayload.WithNewToken) {
                                                        final Either<BillingResult, AuthPayload> privonorInitResult =
                                                                initPrivonor(
                                                                        (AuthPayload.WithNewToken)authPayload,
                                                                        authenticationConfig.getProjectId(),
                                                                        getConfig().getAnalytics(),
                                                                        debugEnabled ?
                                                                                w -> w.stop("[Authentication] Initialized Privonor",
                                                                                        Logger::verbose)
                                                                                :
                                                                                null
                                                                );

                                                        // This runs even when initPrivonor failed, so the
                                                        // store manager always holds the newest token.
                                                        connState_.getStoreManager().updateAuthToken(authPayload.authenticatorWithToken.authToken);

                                                        // After successful initialization, an existing event
                                                        // manager is started with the project ID and the new
                                                        // token, and a start error becomes the result.
                                                        // Without an event manager the payload passes
                                                        // through.
                                                        return privonorInitResult
                                                                .flatMapRight(result_ -> OptionalUtils.fold(
                                                                        connState_.getEventManager(),
                                                                        eventManager -> eventManager
                                                                                .start(
                                                                                        authenticationConfig.getProjectId(),
                                                                                        result_.authenticatorWithToken.authToken
                                                                                )
                                                                                .mapLeft(Error::toBillingResult),
                                                                        Either::rightUnit
                                                                ).mapRight(discard -> result_));
                                                    }

                                                    return Either.right(authPayload);
                                                }),
                                                threadPool.getExecutorService()
                                        )
                                );

                        setBillingConnectionState(newConnState);

                        return newConnState.getAuthFuture();
                    });

            return stopper != null ?
                    FutureUtils.map(futureResult, result -> {
                        stopper.accept(stopWatch);

                        return result;
                    }, threadPool.getExecutorService()) :
                    futureResult;
        }
    }

    /**
     * Builds the payment options from the config, the locale and the billing flow parameters, then
     * asks the store manager to create an order for the product ID. The future holds an OrderInfo
     * with the order ID, the order's access token, the SKU and the activity config, or a
     * BillingResult on failure. All work runs on the executor.
     */
    private static CompletableFuture<Either<BillingResult, OrderInfo>> createOrderAsync(
            BillingFlowParams billingFlowParams,
            BillingFlowParams.ProductDetailsParams productDetailsParams,
            Context context,
            AuthenticatorWithToken authenticatorWithToken,
            ConfigWithoutIntegration.Common commonConfig,
            ConfigWithoutIntegration.Payments paymentsConfig,
            ConfigWithoutIntegration.Payments.Activity activityConfig,
            PrivonorStoreManager storeManager,
            ThreadPool threadPool,
            @Nullable
            Consumer<StartStopWatch> stopper
    ) {
        final boolean debugEnabled = stopper != null;
        final StartStopWatch stopWatch = debugEnabled ? new StartStopWatch() : null;

        final CompletableFuture<Either<BillingResult, OrderInfo>> resultFuture = new CompletableFuture<>();

        final ProductDetails productDetails = productDetailsParams.getProductDetails();

        CompletableFuture.runAsync(
                () -> {
                    Logger.debug(
                            "Started creating an order for a product (sku=%s)",
                            productDetails.getProductId()
                    );

                    final String redirectUrl = Optional.ofNullable(paymentsConfig.getRedirectUrl()).orElseGet(
                            () -> "app://xpayment." + context.getPackageName()
                    );

                    Logger.debug("Payments redirect URL: %s", redirectUrl);

                    // Locale resolution matches queryProductDetailsAsync. Without a locale,
                    // currency, language and country are all sent as null.
                    final Optional<LocaleInfo> localeInfo = OptionalUtils.or(
                            commonConfig.getLocaleOverride(),
                            () -> OptionalUtils.of(
                                    commonConfig.isFallbackToDeviceLocale(),
                                    LocaleInfo::getDefault
                            )
                    );

                    final String currencyCodeNe = localeInfo.flatMap(LocaleInfo::getCurrencyCode).
                            map(NonEmptyString::getString).
                            orElse(null);
                    final String languageCode = localeInfo.map(local -> local.getLocale().getLanguage()).orElse(null);
                    final String countryCode = localeInfo.map(local -> local.getLocale().getCountry()).orElse(null);

                    Logger.debug(
                            "PayStation settings:\n   -> CurrencyCode: %s\n   -> Language: %s",
                            NonEmptyString.of(currencyCodeNe).map(NonEmptyString::toString).orElse("n/a"),
                            NonEmptyString.of(languageCode).map(NonEmptyString::toString).orElse("n/a")
                    );

                    // Default settings come from lazily created holder singletons. They fill every
                    // UI field that the payments config doesn't override.
                    final UiProjectSetting sdkConfig = UiProjectSettingsDefaultHolder.INSTANCE;
                    final MobileSettings sdkConfigMobile = MobileSettingsDefaultHolder.INSTANCE;
                    final UiMobileProjectSettingHeader sdkConfigMobileHeader = UiMobileProjectSettingHeaderDefaultHolder.INSTANCE;

                    final ConfigWithoutIntegration.Payments.Theme payStationConfigTheme = paymentsConfig.getTheme();
                    final Optional<NonEmptyString> customUserId = NonEmptyString.of(paymentsConfig.getCustomUserId());
                    final Optional<NonEmptyString> customPayload = NonEmptyString.of(billingFlowParams.developerPayload);
                    final Optional<NonEmptyString> customObfuscatedAccountId =
                            NonEmptyString.of(billingFlowParams.obfuscatedAccountId);
                    final Optional<NonEmptyString> customObfuscatedProfileId =
                            NonEmptyString.of(billingFlowParams.obfuscatedProfileId);
                    final Optional<Integer> paymentMethodId =
                            Optional.ofNullable(billingFlowParams.paymentMethodId);
                    final Optional<NonEmptyString> externalTransactionId =
                            NonEmptyString.of(billingFlowParams.externalTransactionId);
                    // An invalid tracking ID is logged and dropped rather than failing the order:
                    // the mapping returns null and the filter removes it, so it is left out of
                    // both the custom parameters and the options.
                    final Optional<TrackingId> trackingId = NonEmptyString
                            .of(billingFlowParams.trackingId)
                            .map(trackingIdNe -> {
                                try {
                                    return TrackingId.parse(trackingIdNe.getString());
                                } catch (Exception e) {
                                    Logger.error(
                                            Error.of("Invalid tracking ID (id=%s):\n  %s", trackingIdNe, e.getMessage())
                                    );

                                    return null;
                                }
                            })
                            .filter(Objects::nonNull);

                    // Custom parameters are sent only when at least one value is present, and each
                    // present value is added under its CustomParams key. Example: with only a
                    // developer payload set, the order carries a single custom_payload entry.
                    final Optional<CustomParameters> customParameters = OptionalUtils.of(
                            customUserId.isPresent()
                                    || customPayload.isPresent()
                                    || customObfuscatedAccountId.isPresent()
                                    || customObfuscatedProfileId.isPresent()
                                    || externalTransactionId.isPresent()
                                    || trackingId.isPresent(),
                            () -> {
                                final CustomParameters.Builder builder = new CustomParameters.Builder();
                                customUserId.ifPresent(id_ ->
                                        builder.addParam(
                                                CustomParams.CUSTOM_USER_ID,
                                                new CustomParameters.Value.String(id_.getString())
                                        )
                                );

                                customPayload.ifPresent(payload_ ->
                                        builder.addParam(
                                                CustomParams.CUSTOM_PAYLOAD,
                                                new CustomParameters.Value.String(payload_.getString())
                                        )
                                );

                                customObfuscatedAccountId.ifPresent(id_ ->
                                        builder.addParam(
                                                CustomParams.CUSTOM_OBFUSCATED_ACCOUNT_ID,
                                                new CustomParameters.Value.String(id_.getString())
                                        )
                                );

                                customObfuscatedProfileId.ifPresent(id_ ->
                                        builder.addParam(
                                                CustomParams.CUSTOM_OBFUSCATED_PROFILE_ID,
                                                new CustomParameters.Value.String(id_.getString())
                                        )
                                );

                                externalTransactionId.ifPresent(id_ ->
                                        builder.addParam(
                                                CustomParams.CUSTOM_EXTERNAL_TRANSACTION_ID,
                                                new CustomParameters.Value.String(id_.getString())
                                        )
                                );

                                trackingId.ifPresent(id_ ->
                                        builder.addParam(
                                                CustomParams.CUSTOM_TRACKING_ID,
                                                new CustomParameters.Value.String(id_.getValue())
                                        )
                                );

                                return builder.build();
                            }
                    );

                    // Theme size and style override the defaults one by one. The close button's
                    // visibility comes from the config when set; otherwise it is visible unless
                    // the activity is custom tabs. Everything else keeps the default values.
                    final UiProjectSetting uiProjectSetting = new UiProjectSetting(
                            Optional.ofNullable(payStationConfigTheme.getSize())
                                    .map(ConfigWithoutIntegration.Payments.Theme::sizeToString)
                                    .orElseGet(sdkConfig::getSize),
                            Optional.ofNullable(payStationConfigTheme.getStyle())
                                    .map(ConfigWithoutIntegration.Payments.Theme.Style::toString)
                                    .orElse(sdkConfig.getTheme()),
                            sdkConfig.getVersion(),

                            sdkConfig.getDesktop(),
                            new MobileSettings(
                                    sdkConfigMobile.getMode(),
                                    new UiMobileProjectSettingHeader(
                                            OptionalUtils.fold(
                                                    Optional.ofNullable(paymentsConfig.getCloseButton()),
                                                    ConfigWithoutIntegration.Payments.CloseButton::isVisible,
                                                    () -> !Optional.ofNullable(paymentsConfig.getActivity()).
                                                            filter(ConfigWithoutIntegration.Payments.Activity::isCustomTabs).
                                                            isPresent()
                                            ),
                                            sdkConfigMobileHeader.getCloseButtonIcon()
                                    ),
                                    sdkConfigMobile.getFooter()
                            ),
                            sdkConfig.getLicenseUrl(),
                            sdkConfig.getMode(),
                            sdkConfig.getUserAccount(),
                            sdkConfig.getGpQuickPaymentButton()
                    );


                    // Redirect condition and timeout both default to 3 when unset. The third field
                    // is always any, and a missing button text is passed on as null.
                    final SettingsRedirectPolicy redirectPolicy = new SettingsRedirectPolicy(
                            ConfigWithoutIntegration.Payments.redirectConditionToString(
                                    Optional.ofNullable(paymentsConfig.getRedirectCondition()).orElse(3)
                            ),
                            Optional.ofNullable(paymentsConfig.getRedirectTimeoutSecs()).orElse(3),
                            "any",
                            Optional.ofNullable(paymentsConfig.getRedirectButtonText()).orElse(null)
                    );

                    // The external transaction token appears twice: in the SDK token settings and
                    // as the last argument of the order request.
                    final Optional<String> externalSdkToken = Optional.ofNullable(billingFlowParams.externalTransactionToken);

                    // The fold has one branch per activity kind. The trusted web activity branch
                    // receives its config but only returns its browser type.
                    final BrowserType browserType = activityConfig.fold(
                            () -> BrowserType.EXTERNAL,
                            () -> BrowserType.WEB_VIEW,
                            () -> BrowserType.CUSTOM_TABS,
                            activity -> BrowserType.TRUSTED_WEB_ACTIVITY
                    );

                    final SDKTokenSettings sdkTokenSettings = new SDKTokenSettings(externalSdkToken.orElse(null), browserType);

                    Logger.debug("BrowserType: %s (activity=%s)", browserType, activityConfig);

                    // The Buy Button solution is included only when enabled. The external
                    // transaction ID is sent here as well as among the custom parameters.
                    final PaymentProjectSettings payment_settings = new PaymentProjectSettings(
                            uiProjectSetting,
                            paymentMethodId.orElse(null),
                            redirectUrl,
                            redirectPolicy,
                            billingFlowParams.externalTransactionId,
                            paymentsConfig.isBuyButtonSolutionEnabled() ? Solution.BuyButton.INSTANCE : null,
                            sdkTokenSettings,
                            paymentsConfig.isEmailCollectionConsentOptInEnabled()
                    );

                    // detect may return null. That is logged as n/a and passed to the options
                    // unchanged.
                    final InstallSource installSource = InstallSource.detect(context);

                    Logger.debug(
                            "InstallSource: " +
                                    Optional.ofNullable(installSource).map(InstallSource::toString).orElse("n/a")
                    );

                    final PaymentOptions paymentOptions = new PaymentOptions(
                            currencyCodeNe,
                            languageCode,
                            countryCode,
                            commonConfig.isSandboxEnabled(),
                            payment_settings,
                            customParameters.orElse(null),
                            trackingId.orElse(null),
                            installSource
                    );

                    FutureUtils.voidFold(
                            storeManager.createOrderBySkuAsync(
                                    productDetails.getProductId(),
                                    paymentOptions,
                                    1L,
                                    externalSdkToken.orElse(null)
                            ),
                            err -> {
                                // When the error message contains a specific error code, a hint
                                // about the item's external-transaction-ID setting is added to the
                                // log line only. The result passed to the caller doesn't include
                                // that hint.
                                final Optional<String> extraInfo = Optional
                                        .of(err.message)
                                        .flatMap(message ->
                                                OptionalUtils.of(
                                                        message.contains("[0401-2000]"),
                                                        () -> String.format(
                                                                Locale.getDefault(),
                                                                "This might be related to the fact that the item you're trying to " +
                                                                        "purchase has the `Use transaction's external ID` setting enabled in the Publisher Account, but you're " +
                                                                        "not specifying the ID via `%s.%s`, see " +
                                                                        "https://developers.privonor.com/doc/pay-station/references/faq/#faq_payments_q_new_transaction_external_id " +
                                                                        "for more information",
                                                                "BillingFlowParams",
                                                                BillingFlowParams.ProductDetailsParams.class.getSimpleName()
                                                        )
                                                )
                                        );

                                Logger.error(String.format(
                                        Locale.getDefault(),
                                        "Failed to create an order on Privonor (sku=%s): %s%s",
                                        productDetails.getProductId(),
                                        err,
                                        extraInfo.map(extraInfo_ -> " (" + extraInfo_ + ")").orElse("")
                                ));

                                // Every creation error ends with response code 6 and a message
                                // naming the product ID.
                                FutureUtils.completeAsLeft(
                                        resultFuture,
                                        BillingResult.create(
                                                6,
                                                String.format(
                                                        Locale.getDefault(),
                                                        "Failed to create order for an item (sku=%s): %s",
                                                        productDetails.getProductId(),
                                                        err
                                                )
                                        )
                                );
                            },
                            orderResponse -> {
                                Logger.debug(
                                        "Successfully created an order on Privonor (sku=%s order_id=%d access_token=%s)",
                                        productDetails.getProductId(),
                                        orderResponse.getOrderId(),
                                        orderResponse.getToken()
                                );

                                // The stopper fires only on success, so a failed order creation
                                // isn't timed.
                                if (stopper != null) {
                                    stopper.accept(stopWatch);
                                }

                                // An empty product ID can't form a non-empty SKU, so even an order
                                // the backend created is then reported as response code 4.
                                OptionalUtils.voidFold(
                                        NonEmptyString.of(productDetails.getProductId()),
                                        sku -> FutureUtils.completeAsRight(
                                                resultFuture,
                                                new OrderInfo(
                                                        orderResponse.getOrderId(),
                                                        new AccessToken(orderResponse.getToken()),
                                                        sku,
                                                        billingFlowParams.developerPayload,
                                                        billingFlowParams.externalTransactionId,
                                                        billingFlowParams.obfuscatedAccountId,
                                                        billingFlowParams.obfuscatedProfileId,
                                                        activityConfig
                                                )
                                        ),
                                        () -> FutureUtils.completeAsLeft(
                                                resultFuture,
                                                BillingResult.create(
                                                        4,
                                                        "Product doesn't have a valid SKU specified"
                                                )
                                        )
                                );
                            },
                            threadPool.getExecutorService()
                    );
                },
                threadPool.getExecutorService()
        );

        return resultFuture;
    }

    /**
     * Pages through the store's virtual-item catalog with PagedFetcher and pairs each item with a
     * locale. A failed page is logged and ends paging, not the whole fetch. The result is Left
     * with response code 4 only when the fetcher yields an empty Optional.
     */
    private static CompletableFuture<Either<BillingResult, List<FetchedVirtualItem>>> fetchVirtualItemsAsync(
            int totalLimit,
            @Nullable LocaleInfo localeInfo,
            @NonNull BiFunction<Integer, Integer, Boolean> isAuthenticatedAt,
            @NonNull PrivonorStoreManager storeManager,
            boolean isPersonalizedCatalog,
            boolean isGeoLocalizedCatalog,
            @NonNull ThreadPool threadPool,
            @Nullable Consumer<StartStopWatch> stopper
    ) {
        final boolean debugEnabled = stopper != null;
        final StartStopWatch stopWatch = debugEnabled ? new StartStopWatch() : null;

        // totalLimit is clamped to the range 0 to 50. Example: 80 becomes 50, -5 becomes 0, and 30
        // stays 30.
        final int totalLimit_ = Math.max(
                0,
                Math.min(totalLimit, 50)
        );

        final String languageCode = Optional.ofNullable(localeInfo).map(local -> local.getLocale().getLanguage()).orElse(null);
        final String countryCode = Optional.ofNullable(localeInfo).map(local -> local.getLocale().getCountry()).orElse(null);

        Logger.debug(
                "Fetching all virtual items (requested_locale=%s request_geo_locale=%s)",
                Optional.ofNullable(localeInfo).map(LocaleInfo::toString).orElse("n/a"),
                isGeoLocalizedCatalog
        );

        final CompletableFuture<Optional<List<FetchedVirtualItem>>> fetchFuture =
                PagedFetcher.fetch(
                        totalLimit_,
                        threadPool.getExecutorService(),
                        (offset, limit) -> {
                            // The callback returns true once the client is no longer
                            // authenticated. The fetcher then finishes without requesting the page
                            // at that offset.
                            if (isAuthenticatedAt.apply(offset, limit)) {
                                return CompletableFuture.completedFuture(PagedFetcher.FetchResult.forFinished());
                            } else {
                                final CompletableFuture<PagedFetcher.FetchResult<FetchedVirtualItem>> fetchNextFuture =
                                        FutureUtils.fold(
                                                storeManager.queryVirtualItemsAsync(
                                                        limit,
                                                        offset,
                                                        languageCode,
                                                        null,
                                                        countryCode,
                                                        isGeoLocalizedCatalog,
                                                        isPersonalizedCatalog
                                                ),
                                                err -> {
                                                    Logger.errorD(err);

                                                    return PagedFetcher.FetchResult.forFinished();
                                                },
                                                response -> {
                                                    // Each item's locale is the response's geo locale
                                                    // when present, otherwise the requested locale,
                                                    // otherwise null.
                                                    final List<FetchedVirtualItem> fetchedItems =
                                                            response.getItems()
                                                                    .stream()
                                                                    .map(virtualItem -> new FetchedVirtualItem(
                                                                                    virtualItem,
                                                                                    OptionalUtils.or(
                                                                                            Optional.ofNullable(response.getGeoLocale()),
                                                                                            () -> Optional.ofNullable(localeInfo).map(LocaleInfo::getLocale)
                                                                                    ).orElse(null)
                                                                            )
                                                                    )
                                                                    .collect(Collectors.toList());

                                                    // hasMore decides whether PagedFetcher asks for
                                                    // another page after these items are added.
                                                    if (response.getHasMore()) {
                                                        return PagedFetcher.FetchResult.forContinue(fetchedItems);
                                                    }

                                                    return PagedFetcher.FetchResult.forFinished(fetchedItems);
                                                },
                                                threadPool.getExecutorService()
                                        );

                                return fetchNextFuture;
                            }
                        }
                );

        return FutureUtils.map(
                fetchFuture,
                items -> {
                    if (stopper != null) {
                        stopper.accept(stopWatch);
                    }

                    return Either.ofOptional(
                            items,
                            () -> BillingResult.create(4, "No products available")
                    );
                },
                threadPool.getExecutorService()
        );
    }

    /**
     * Turns the shared catalog future into the answer for one query. Each requested product ID is
     * matched by SKU against the fetched items and converted to ProductDetails. The request wraps
     * the derived future, and the catalog future is left as it was, so many requests can share one
     * fetch.
     */
    private static QueryProductsDetailsRequest createQueryProductsDetailsRequest(
            QueryProductDetailsParams queryParams,
            CompletableFuture<Either<BillingResult, List<FetchedVirtualItem>>> fetchVirtualItemsFuture,
            boolean skipNonExistentProducts,
            ThreadPool threadPool,
            @Nullable Consumer<StartStopWatch> stopper
    ) {
        final boolean debugEnabled = stopper != null;
        final StartStopWatch stopWatch = debugEnabled ? new StartStopWatch() : null;

        final CompletableFuture<Either<BillingResult, List<ProductDetails>>> detailsFuture = FutureUtils.map(
                fetchVirtualItemsFuture,
                fetchVirtualItemsResult -> fetchVirtualItemsResult
                        .flatMapRight(virtualItems -> {
                            Logger.debug(String.format(
                                    Locale.getDefault(),
                                    "Fetched %d virtual item(s): [\n%s\n]",
                                    virtualItems.size(),
                                    ListUtils.reduceToString(
                                            virtualItems,
                                            fetchedVirtualItem -> "    -> sku=" + fetchedVirtualItem.getVirtualItem().getSku() +
                                                    "|type=" + fetchedVirtualItem.getVirtualItem().getType() +
                                                    "|price=" + Optional
                                                    .ofNullable(fetchedVirtualItem.getVirtualItem().getPrice())
                                                    .flatMap(price ->
                                                            Optional
                                                                    .ofNullable(price.getAmountDecimal())
                                                                    .map(amount -> String.valueOf(amount) + ";" + price.getCurrencyId())
                                                    )
                                                    .orElse("n/a") +
                                                    "|locale=" + fetchedVirtualItem.getLocale().map(Locale::toString).orElse("n/a"),
                                            "\n"
                                    )
                            ));

                            // The product list is reduced in parallel. The accumulator appends one
                            // product's details to a copy of the partial list, and the combiner
                            // joins two partial lists, so once a step is Left it stays Left.
                            // Example: querying a and b with only a in the catalog gives the
                            // details of a when skipping is on, or response code 4 naming b when
                            // it is off.
                            final Either<BillingResult, List<ProductDetails>> queryResult =
                                    queryParams.getProductList().parallelStream()
                                            .reduce(
                                                    Either.right(Collections.emptyList()),
                                                    (finalDetailsOrFailure, product) -> finalDetailsOrFailure
                                                            .flatMapRight(accumulatedDetails -> virtualItems.parallelStream()
                                                                    .filter(item -> TextUtils.equals(
                                                                            item.getVirtualItem().getSku(),
                                                                            product.getProductId()
                                                                    ))
                                                                    .findFirst()
                                                                    .map(itemFound -> ProductDetails
                                                                            .fromFetchedVirtualItem(itemFound)
                                                                            .mapRight(newDetails -> {
                                                                                // A fresh list for every step keeps partial results
                                                                                // from being shared between parallel branches.
                                                                                final List<ProductDetails> list = new ArrayList<>(accumulatedDetails.size() + 1);
                                                                                list.addAll(accumulatedDetails);
                                                                                list.add(newDetails);

                                                                                return list;
                                                                            })
                                                                    )
                                                                    .orElseGet(() -> {
                                                                        final String errorMsg = String.format(
                                                                                "Requested product (sku=%s) not available",
                                                                                product.getProductId()
                                                                        );

                                                                        if (skipNonExistentProducts) {
                                                                            Logger.warn(errorMsg);

                                                                            return Either.right(accumulatedDetails);
                                                                        }

                                                                        return Either.left(
                                                                                BillingResult.create(
                                                                                        4,
                                                                                        errorMsg
                                                                                )
                                                                        );
                                                                    })
                                                            ),
                                                    (result1, result2) -> result1.flatMapRight(list1 ->
                                                            result2.mapRight(list2 -> {
                                                                final List<ProductDetails> newList = new ArrayList<>(list1.size() + list2.size());
                                                                newList.addAll(list1);
                                                                newList.addAll(list2);

                                                                return newList;
                                                            })
                                                    )
                                            )
                                            // Disallow queries that satisfy nothing
                                            .flatMapRight(result -> {
                                                // Even with skipping on, a query where nothing
                                                // matched fails and lists every requested ID. A
                                                // query with an empty product list ends here too.
                                                if (result.isEmpty()) {
                                                    return Either.left(
                                                            BillingResult.create(
                                                                    4,
                                                                    String.format(
                                                                            Locale.getDefault(),
                                                                            "No requested products could be fetched [%s]",
                                                                            ListUtils.reduceToString(
                                                                                    queryParams.getProductList(),
                                                                                    QueryProductDetailsParams.Product::getProductId
                                                                            )
                                                                    )
                                                            )
                                                    );
                                                }

                                                return Either.right(result);
                                            });

                            if (stopper != null) {
                                stopper.accept(stopWatch);
                            }

                            return queryResult;
                        }),
                threadPool.getExecutorService()
        );

        return new QueryProductsDetailsRequest(detailsFuture);
    }

    /**
     * Sets the analytics tags and initializes XInventory with the project ID and the new token.
     * Any exception becomes a Left with the cause attached, and the stopper is then not called. On
     * success the same payload is returned.
     */
    private static Either<BillingResult, AuthPayload> initPrivonor(
            AuthPayload.WithNewToken authPayload,
            ProjectId projectId,
            ConfigWithoutIntegration.Analytics analyticsConfig,
            @Nullable Consumer<StartStopWatch> stopper
    ) {
        final boolean debugEnabled = stopper != null;
        final StartStopWatch stopWatch = debugEnabled ? new StartStopWatch() : null;

        final AuthToken tokenInfo = authPayload.authenticatorWithToken.authToken;

        try {
            initPrivonorAnalytics(analyticsConfig);
            XInventory.init(projectId.value, tokenInfo.getToken());
        } catch (Exception e) {
            return Either.left(
                    Error.of(e, "Failed to initialize Privonor subsystems").toBillingResult()
            );
        }

        Logger.verbose("Initialized Privonor subsystems.");

        if (stopper != null) {
            stopper.accept(stopWatch);
        }

        return Either.right(authPayload);
    }

    /**
     * Sets the same SDK name, version, game engine and engine version on the analytics helpers of
     * the login, store, inventory and payments modules. A missing engine or engine version becomes
     * an empty string.
     */
    private static void initPrivonorAnalytics(ConfigWithoutIntegration.Analytics analyticsConfig) {
        final String gameEngine = Optional.ofNullable(analyticsConfig.getGameEngine()).
                orElse("");

        final String gameEngineVersion = Optional.ofNullable(analyticsConfig.getGameEngineVersion()).
                orElse("");

        com.privonor.android.login.util.AnalyticsUtils.setSdk(
                "mobile");
        com.privonor.android.login.util.AnalyticsUtils.setSdkVersion(
                "3.0.27");
        com.privonor.android.login.util.AnalyticsUtils.setGameEngine(
                gameEngine);
        com.privonor.android.login.util.AnalyticsUtils.setGameEngineVersion(
                gameEngineVersion);

        com.privonor.android.store.util.AnalyticsUtils.setSdk(
                "mobile");
        com.privonor.android.store.util.AnalyticsUtils.setSdkVersion(
                "3.0.27");
        com.privonor.android.store.util.AnalyticsUtils.setGameEngine(
                gameEngine);
        com.privonor.android.store.util.AnalyticsUtils.setGameEngineVersion(
                gameEngineVersion);

        com.privonor.android.inventory.util.AnalyticsUtils.setSdk(
                "mobile");
        com.privonor.android.inventory.util.AnalyticsUtils.setSdkVersion(
                "3.0.27");
        com.privonor.android.inventory.util.AnalyticsUtils.setGameEngine(
                gameEngine);
        com.privonor.android.inventory.util.AnalyticsUtils.setGameEngineVersion(
                gameEngineVersion);

        com.privonor.android.payments.util.AnalyticsUtils.setSdk(
                "mobile");
        com.privonor.android.payments.util.AnalyticsUtils.setSdkVersion(
                "3.0.27");
        com.privonor.android.payments.util.AnalyticsUtils.setGameEngine(
                gameEngine);
        com.privonor.android.payments.util.AnalyticsUtils.setGameEngineVersion(
                gameEngineVersion);
    }

    /**
     * Serves as the stop signal for paged fetching. It returns true, after logging with src as the
     * tag, when the state is no longer authenticated, and false while it still is. offset and
     * limit aren't read.
     */
    private static boolean checkIfAuthenticatedForPagedFetcher(
            int offset, int limit, IBillingConnectionStatePrivonor connState, String src
    ) {
        if (!connState.isAuthenticated()) {
            Logger.verbose(
                    String.format(
                            "[%s] Stopping the fetching process due to the connection state not being '%s' anymore",
                            src,
                            BillingConnectionStatePrivonor.Authenticated.getStaticName()
                    )
            );

            return true;
        }

        return false;
    }

    /**
     * Creates the single purchase for a finished order, signed with a UUID generated from the
     * invoice ID and the order ID. A null signature, or any exception during creation, becomes a
     * Left. On success the purchase is returned as a one-element list.
     */
    private static Either<BillingResult, List<Purchase>> createBillingFlowResult(
            OrderInfo order,
            long invoiceId
    ) {
        try {
            final UUID signature = Purchase.generateSignature(invoiceId, order.orderId);

            if (signature != null) {
                return Purchase
                        .createForPrivonor(
                                order.skuNe,
                                signature,
                                invoiceId,
                                order.orderId,
                                order.developerPayload,
                                order.externalTransactionId,
                                order.obfuscatedAccountId,
                                order.obfuscatedProfileId,
                                null,
                                null
                        )
                        .mapRight(Collections::singletonList);
            }
            else {
                return Either.left(Error.of(
                        "Failed to generate a signature for a payment result (sku=%s invoice_id=%d order_id=%d)",
                        order.skuNe,
                        invoiceId,
                        order.orderId
                ).toBillingResult());
            }
        } catch (Exception ex) {
            return Either.left(Error.of("Failed to create a payment result (sku=%s)", order.skuNe).toBillingResult());
        }
    }

    /**
     * Polls the server's order status for an access token until some invoice is cancelled or
     * finished, retrying under the given policy or the default profile. A failed server call ends
     * the polling at once with an error. Running out of attempts ends as a cancellation with
     * response code 1. The result is the definitive invoice.
     */
    private static CompletableFuture<Either<BillingResult, Server.OrderStatusInfo.Invoice>> checkInvoiceStatusAsync(
            AccessToken accessToken,
            Long expectedInvoiceId,
            boolean isSandboxEnabled,
            @Nullable
            AsyncRetryScheduler.RetryPolicy requestRetryPolicy,
            ThreadPool threadPool
    ) {
        Logger.debug(
                "Requesting invoice status (access_token=%s expected_invoice_id=%s)..",
                accessToken.getToken(),
                Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a")
        );

        final AsyncRetryScheduler.RetryPolicy retryPolicy = requestRetryPolicy != null ?
                requestRetryPolicy :
                AsyncRetryScheduler.RetryPolicy.fromProfile(RetryProfile.getDefault());

        // Holds the last non-final status and how many polls in a row repeated it, for the waiting
        // log line. Example: statuses S, S, T are stored as (S, 0), then (S, 1), then (T, 0).
        final AtomicReference<Pair<InvoicesDataResponse.Status, Integer>> prevPrevStatus =
                new AtomicReference<>();

        return FutureUtils.map(
                AsyncRetryScheduler.run(
                        retryPolicy.withOnExhausted(() -> {
                            if (Logger.isAllowed(LogLevel.WARN)) {
                                Logger.warn(
                                        "Were unable to get a final invoice status after multiple attempts, " +
                                                "the order was either unexpectedly canceled or got stuck in processing " +
                                                "(access_token=%s expected_invoice_id=%s)",
                                        accessToken.getToken(),
                                        Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a")
                                );
                            }

                            return Error.of("Payment flow has been cancelled (token=%s)", accessToken.getToken()).toBillingResult(
                                    1
                            );
                        }),
                        () -> {
                            Logger.debug(
                                    "Trying to acquire invoice status (access_token=%s expected_invoice_id=%s)",
                                    accessToken.getToken(),
                                    Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a")
                            );

                            // forTerminate stops retrying right after a request error.
                            // forTryAgain, used below when no definitive invoice exists, schedules
                            // another attempt under the retry policy.
                            return FutureUtils.fold(
                                    Server.getOrderStatusAsync(accessToken, isSandboxEnabled, threadPool.getExecutorService()),
                                    err -> Either.left(
                                            AsyncRetryScheduler.Action.forTerminate(
                                                    Error.of(
                                                            "Failed to fetch invoice status (access_token=%s expected_invoice_id=%s): '%s'",
                                                            accessToken.getToken(),
                                                            Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a"),
                                                            err
                                                    )
                                            )
                                    ),
                                    orderStatusInfo -> {
                                        final List<Server.OrderStatusInfo.Invoice> invoices;

                                        // No invoices are treated as a cancellation
                                        if (orderStatusInfo.getInvoices().isEmpty()) {
                                            invoices = List.of(
                                                    new Server.OrderStatusInfo.Invoice(
                                                            InvoicesDataResponse.Status.CANCELED,
                                                            -1L,
                                                            null
                                                    )
                                            );
                                        }
                                        else {
                                            invoices = orderStatusInfo.getInvoices();
                                        }

                                        // With an expected invoice ID only invoices with that ID
                                        // count; without one every invoice counts.
                                        final List<Server.OrderStatusInfo.Invoice> matchingInvoices =
                                                expectedInvoiceId != null ?
                                                        invoices
                                                                .stream()
                                                                .filter(invoice ->
                                                                        invoice.getInvoiceId() == expectedInvoiceId)
                                                                .collect(Collectors.toList()) :
                                                        invoices;

                                        // Only a cancelled or finished invoice is definitive, anything else is queried again
                                        final Optional<Server.OrderStatusInfo.Invoice> finalInvoiceOptional =
                                                OptionalUtils.or(
                                                        matchingInvoices
                                                                .stream()
                                                                .filter(invoice -> invoice.getStatus() == InvoicesDataResponse.Status.CANCELED ||
                                                                        invoice.getStatus().isFinishedStatus())
                                                                .findFirst(),
                                                        () -> {
                                                            // The newest non-final status is taken from the last
                                                            // matching invoice and only recorded. Returning
                                                            // empty makes this attempt a try-again.
                                                            final InvoicesDataResponse.Status status =
                                                                    matchingInvoices.get(matchingInvoices.size() - 1).getStatus();

                                                            Logger.debug(
                                                                    "Received invoice status: %s (token=%s)",
                                                                    status,
                                                                    accessToken.getToken()
                                                            );

                                                            final Pair<InvoicesDataResponse.Status, Integer> lastKnownStatus =
                                                                    prevPrevStatus.get();

                                                            if (lastKnownStatus != null && lastKnownStatus.first == status) {
                                                                prevPrevStatus.set(
                                                                        Pair.create(
                                                                                status,
                                                                                lastKnownStatus.second + 1
                                                                        )
                                                                );
                                                            } else {
                                                                prevPrevStatus.set(
                                                                        Pair.create(status, 0)
                                                                );
                                                            }

                                                            return Optional.empty();
                                                        }
                                                );

                                        if (!finalInvoiceOptional.isPresent()) {
                                            Logger.debug(
                                                    "Waiting on a definitive invoice status, will attempt to query the status again (token=%s last_known_status=%s)",
                                                    accessToken.getToken(),
                                                    Optional.ofNullable(prevPrevStatus.get())
                                                            .map(statusPair -> statusPair.first.toString())
                                                            .orElse("n/a")
                                            );
                                        }

                                        return Either.ofOptional(
                                                finalInvoiceOptional,
                                                AsyncRetryScheduler.Action::forTryAgain
                                        );
                                    },
                                    threadPool.getExecutorService()
                            );
                        }
                ),
                either -> either.mapLeft(AsyncRetryScheduler.Failure::toBillingResult)
                        .mapRight(invoice -> {
                            Logger.debug(
                                    "Received an invoice status: '%s' (completed_order_id=%d invoice_id=%d expected_invoice_id=%s)",
                                    invoice.getStatus(),
                                    invoice.getCompletedOrderId().orElse(-1L),
                                    invoice.getInvoiceId(),
                                    Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a")
                            );

                            return invoice;
                        }),
                threadPool.getExecutorService()
        );
    }

    /**
     * Runs checkInvoiceStatusAsync on the order's access token and turns the definitive invoice
     * into the purchase flow's outcome. DONE builds the signed purchase via
     * createBillingFlowResult. CANCELED and any other final status become Left with response code
     * 1. Every Left, polling errors included, is logged at debug level.
     */
    private static CompletableFuture<Either<BillingResult, List<Purchase>>> checkOrderStatusAsync(
            OrderInfo order,
            Long expectedInvoiceId,
            boolean isSandboxEnabled,
            @Nullable
            AsyncRetryScheduler.RetryPolicy requestRetryPolicy,
            ThreadPool threadPool
    ) {
        Logger.debug(
                "Requesting order status (order_id=%d sku=%s)..",
                order.orderId,
                order.skuNe
        );

        return FutureUtils.map(
                checkInvoiceStatusAsync(
                        order.accessToken,
                        expectedInvoiceId,
                        isSandboxEnabled,
                        requestRetryPolicy,
                        threadPool
                ),
                either -> either
                        .flatMapRight(invoice -> {
                            if (Logger.isAllowed(LogLevel.DEBUG)) {
                                Logger.debug(
                                        "Received an order status from the server: '%s' (order_id=%d completed_order_id=%d sku=%s invoice_id=%d)",
                                        invoice.getStatus(),
                                        order.orderId,
                                        invoice.getCompletedOrderId().orElse(-1L),
                                        order.skuNe,
                                        invoice.getInvoiceId()
                                );
                            }

                            if (invoice.getStatus() == InvoicesDataResponse.Status.DONE) {
                                return createBillingFlowResult(order, invoice.getInvoiceId());
                            }
                            else if (invoice.getStatus() == InvoicesDataResponse.Status.CANCELED) {
                                return Either.left(
                                        Error.of(
                                                "Payment flow has been canceled (order_id=%d sku=%s)",
                                                order.orderId,
                                                order.skuNe
                                        ).toBillingResult(1)
                                );
                            }
                            else {
                                return Either.left(
                                        Error.of(
                                                "Payment flow has failed (order_id=%d sku=%s status=%s)",
                                                order.orderId,
                                                order.skuNe,
                                                invoice.getStatus()
                                        ).toBillingResult(1)
                                );
                            }
                        })
                        .mapLeft(result -> {
                            if (Logger.isAllowed(LogLevel.DEBUG)) {
                                Logger.debug(result.toString());
                            }

                            return result;
                        }),
                threadPool.getExecutorService()
        );
    }

    /**
     * Keys under which createOrderAsync sends the developer's custom values with an order.
     */
    final static class CustomParams {
        static final String CUSTOM_USER_ID = "custom_user_id";
        static final String CUSTOM_PAYLOAD = "custom_payload";
        static final String CUSTOM_OBFUSCATED_ACCOUNT_ID = "custom_oaid";
        static final String CUSTOM_OBFUSCATED_PROFILE_ID = "custom_opid";
        static final String CUSTOM_EXTERNAL_TRANSACTION_ID = "custom_etid";
        static final String CUSTOM_TRACKING_ID = "custom_tid";
    }

    /**
     * Holder class, so the default UI settings instance is created on its first use in
     * createOrderAsync and then shared.
     */
    private static final class UiProjectSettingsDefaultHolder {
        public static final UiProjectSetting INSTANCE = new UiProjectSetting();
    }

    /**
     * Default header used only for its close-button icon. Visibility is worked out again for each
     * order.
     */
    private static final class UiMobileProjectSettingHeaderDefaultHolder {
        public static final UiMobileProjectSettingHeader INSTANCE = new UiMobileProjectSettingHeader(
                true,
                "cross"
        );
    }

    /**
     * Default mobile settings that supply the mode and footer for every order.
     */
    private static final class MobileSettingsDefaultHolder {
        public static final MobileSettings INSTANCE = new MobileSettings();
    }

    /**
     * Scheme and host for the payment screen's redirect. Either part may be null, and a null part
     * isn't set on the intent builder.
     */
    private static final class RedirectUrl {
        public final String scheme;
        public final String  host;

        public RedirectUrl(String scheme, String host) {
            this.scheme = scheme;
            this.host = host;
        }
    }
}
