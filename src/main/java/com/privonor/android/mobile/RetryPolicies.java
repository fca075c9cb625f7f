/*
 * Holds seven optional retry-profile overrides: a default one plus six named ones, where null
 * means no override is set. Each with-method copies every current value into a mutable ProxyState,
 * lets a lambda change one field, then builds a new instance from it. The receiver is never
 * modified, so calls can be chained. getDefault returns one shared instance with all seven
 * overrides null, the usual start of such a chain.
 */
package com.privonor.android.mobile;

import java.util.List;
import java.util.function.Consumer;

public final class RetryPolicies {

    // The default retry profile.
    private final RetryProfile defaultRetryProfileOverride;

    /**
     * Every field is final and set only by the private constructor, so an instance never changes
     * once built; null marks an unset override.
     */
    private final RetryProfile pendingOrderStatusQueryRetryProfileOverride;

    private final RetryProfile createOrderRetryProfileOverride;

    private final RetryProfile authenticateRetryProfileOverride;

    private final RetryProfile queryProductsRetryProfileOverride;

    private final RetryProfile queryPurchasesRetryProfileOverride;

    private final RetryProfile consumePurchasesRetryProfileOverride;

    /**
     * Getters return the stored profile as is, which is null when no override was set, as on the
     * default instance.
     */
    public RetryProfile getDefaultRetryProfileOverride() {
        return defaultRetryProfileOverride;
    }

    public RetryProfile getPendingOrderStatusQueryRetryProfileOverride() {
        return pendingOrderStatusQueryRetryProfileOverride;
    }

    public RetryProfile getCreateOrderRetryProfileOverride() {
        return createOrderRetryProfileOverride;
    }

    public RetryProfile getAuthenticateRetryProfileOverride() {
        return authenticateRetryProfileOverride;
    }

    public RetryProfile getQueryProductsRetryProfileOverride() {
        return queryProductsRetryProfileOverride;
    }

    public RetryProfile getQueryPurchasesRetryProfileOverride() {
        return queryPurchasesRetryProfileOverride;
    }

    public RetryProfile getConsumePurchasesRetryProfileOverride() {
        return consumePurchasesRetryProfileOverride;
    }

    /**
     * Returns a new instance equal to this one except for the default override; passing null
     * clears it. Example: getDefault().withDefaultRetryProfileOverride(p) gives default override p
     * and six nulls, while the shared default stays all-null.
     */
    public RetryPolicies withDefaultRetryProfileOverride(RetryProfile retryProfile) {
        return copyWith(state -> { state.defaultRetryProfileOverride = retryProfile; });
    }

    public RetryPolicies withPendingOrderStatusQueryRetryProfileOverride(RetryProfile retryProfile) {
        return copyWith(state -> { state.pendingOrderStatusQueryRetryProfileOverride = retryProfile; });
    }

    public RetryPolicies withCreateOrderRetryProfileOverride(RetryProfile retryProfile) {
        return copyWith(state -> { state.createOrderRetryProfileOverride = retryProfile; });
    }

    public RetryPolicies withAuthenticateRetryProfileOverride(RetryProfile retryProfile) {
        return copyWith(state -> { state.authenticateRetryProfileOverride = retryProfile; });
    }

    public RetryPolicies withQueryProductsRetryProfileOverride(RetryProfile retryProfile) {
        return copyWith(state -> { state.queryProductsRetryProfileOverride = retryProfile; });
    }

    public RetryPolicies withQueryPurchasesRetryProfileOverride(RetryProfile retryProfile) {
        return copyWith(state -> { state.queryPurchasesRetryProfileOverride = retryProfile; });
    }

    public RetryPolicies withConsumePurchasesRetryProfileOverride(RetryProfile retryProfile) {
        return copyWith(state -> { state.consumePurchasesRetryProfileOverride = retryProfile; });
    }

    @Override
    public String toString() {
        // Builds one entry per override in declaration order, writing n/a for an unset one, and
        // passes the seven strings to ListUtils.reduceToString for the final text. Only the first
        // entry goes through StringUtils.format and ends with a line break.
        return ListUtils.reduceToString(List.of(
               StringUtils.format("DefaultRetryProfileOverride: %s\n", defaultRetryProfileOverride != null ? defaultRetryProfileOverride : "n/a"),
               "PendingOrderStatusQueryRetryProfileOverride: " + (pendingOrderStatusQueryRetryProfileOverride != null ? pendingOrderStatusQueryRetryProfileOverride : "n/a"),
               "CreateOrderRetryProfileOverride: " + (createOrderRetryProfileOverride != null ? createOrderRetryProfileOverride : "n/a"),
               "AuthenticateRetryProfileOverride: " + (authenticateRetryProfileOverride != null ? authenticateRetryProfileOverride : "n/a"),
               "QueryProductsRetryProfileOverride: " + (queryProductsRetryProfileOverride != null ? queryProductsRetryProfileOverride : "n/a"),
               "QueryPurchasesRetryProfileOverride: " + (queryPurchasesRetryProfileOverride != null ? queryPurchasesRetryProfileOverride : "n/a"),
               "ConsumePurchasesRetryProfileOverride: " + (consumePurchasesRetryProfileOverride != null ? consumePurchasesRetryProfileOverride : "n/a")
        ));
    }

    /**
     * Returns the same all-null instance on every call. The holder class delays creating it until
     * first use, because the JVM initializes a nested class only when it is first accessed.
     */
    public static RetryPolicies getDefault() {
        return RetryPolicies.DefaultInstanceHolder.INSTANCE;
    }

    /**
     * Instances come only from the default holder or ProxyState.toRetryPolicies. Argument order
     * must match the field order both callers use: all seven parameters share one type, so a swap
     * would still compile.
     */
    private RetryPolicies(
        RetryProfile defaultRetryProfileOverride,
        RetryProfile pendingOrderStatusQueryRetryProfileOverride,
        RetryProfile createOrderRetryProfileOverride,
        RetryProfile authenticateRetryProfileOverride,
        RetryProfile queryProductsRetryProfileOverride,
        RetryProfile queryPurchasesRetryProfileOverride,
        RetryProfile consumePurchasesRetryProfileOverride
    ) {
        this.defaultRetryProfileOverride = defaultRetryProfileOverride;
        this.pendingOrderStatusQueryRetryProfileOverride = pendingOrderStatusQueryRetryProfileOverride;
        this.createOrderRetryProfileOverride = createOrderRetryProfileOverride;
        this.authenticateRetryProfileOverride = authenticateRetryProfileOverride;
        this.queryProductsRetryProfileOverride = queryProductsRetryProfileOverride;
        this.queryPurchasesRetryProfileOverride = queryPurchasesRetryProfileOverride;
        this.consumePurchasesRetryProfileOverride = consumePurchasesRetryProfileOverride;
    }

    /**
     * Snapshots this instance into a fresh ProxyState, runs the caller's edit, then builds the
     * result. The snapshot keeps the six untouched overrides equal to this instance's values.
     */
    private RetryPolicies copyWith(Consumer<ProxyState> scope) {
        final var state = new ProxyState(this);
        scope.accept(state);
        return state.toRetryPolicies();
    }

    private static final class DefaultInstanceHolder {
        /**
         * With all seven overrides null, every getter on the default instance returns null and
         * toString shows n/a for each.
         */
        public static final RetryPolicies INSTANCE = new RetryPolicies(
            null,
            null,
            null,
            null,
            null,
            null,
            null
        );
    }

    /**
     * Mutable scratch copy used only inside copyWith. Its public fields let the with-method
     * lambdas assign one override before it is turned back into an immutable instance.
     */
    private static final class ProxyState {
        public RetryProfile defaultRetryProfileOverride;
        public RetryProfile pendingOrderStatusQueryRetryProfileOverride;
        public RetryProfile createOrderRetryProfileOverride;
        public RetryProfile authenticateRetryProfileOverride;
        public RetryProfile queryProductsRetryProfileOverride;
        public RetryProfile queryPurchasesRetryProfileOverride;
        public RetryProfile consumePurchasesRetryProfileOverride;

        /**
         * Copies all seven fields. Leaving one out would reset that override to null on every
         * with-call.
         */
        public ProxyState(RetryPolicies retryPolicies) {
            defaultRetryProfileOverride = retryPolicies.defaultRetryProfileOverride;
            pendingOrderStatusQueryRetryProfileOverride = retryPolicies.pendingOrderStatusQueryRetryProfileOverride;
            createOrderRetryProfileOverride = retryPolicies.createOrderRetryProfileOverride;
            authenticateRetryProfileOverride = retryPolicies.authenticateRetryProfileOverride;
            queryProductsRetryProfileOverride = retryPolicies.queryProductsRetryProfileOverride;
            queryPurchasesRetryProfileOverride = retryPolicies.queryPurchasesRetryProfileOverride;
            consumePurchasesRetryProfileOverride = retryPolicies.consumePurchasesRetryProfileOverride;
        }

        public RetryPolicies toRetryPolicies() {
            // Passes the fields in the constructor's parameter order, which must stay aligned with
            // its declaration.
            return new RetryPolicies(
                defaultRetryProfileOverride,
                pendingOrderStatusQueryRetryProfileOverride,
                createOrderRetryProfileOverride,
                authenticateRetryProfileOverride,
                queryProductsRetryProfileOverride,
                queryPurchasesRetryProfileOverride,
                consumePurchasesRetryProfileOverride
            );
        }
    }
}
