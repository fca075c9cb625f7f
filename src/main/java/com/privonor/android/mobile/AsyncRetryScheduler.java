/*
 * Runs an asynchronous operation that reports, through an Either, either a result or an Action,
 * and retries it under a RetryPolicy until it succeeds, is terminated or runs out of attempts.
 * runImpl calls the supplier and inspects the Either. On TryAgain it asks the current
 * IRetryAttempt for its successor, which carries the delay; the next run is scheduled on one
 * shared thread, and its outcome is piped into the first future. Failure variants describe why no
 * result came and convert to a BillingResult. Policies are immutable: each attempt is a new
 * Constant or Exponential instance.
 */
package com.privonor.android.mobile;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

final class AsyncRetryScheduler {
    /**
     * One scheduler thread shared by every run; it only fires the delayed re-runs, while the
     * supplier and its callbacks run on CompletableFuture's default async executor.
     */
    private static final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

    public static <T> CompletableFuture<Either<Failure, T>> run(
            Supplier<CompletableFuture<Either<Action, T>>> supplierAsync) {
        return run(null, supplierAsync);
    }

    public static <T> CompletableFuture<Either<Failure, T>> run(
            RetryPolicy retryPolicyOrNull,
            Supplier<CompletableFuture<Either<Action, T>>> supplierAsync) {
        // A null policy selects the default: exponential with a 0.5 s base, a 3 s cap, up to 0.1 s
        // random extra and at most 3 retries.
        return runImpl(retryPolicyOrNull == null ? DefaultRetryPolicyHolder.INSTANCE : retryPolicyOrNull,
                supplierAsync);
    }

    /**
     * The returned future completes with Right(result) on success and with Left(Failure) on
     * termination, exhaustion or an unknown action. It completes exceptionally if the supplier
     * throws or its future fails; both exceptionally handlers are needed because those two
     * failures surface on different stages.
     */
    static <T> CompletableFuture<Either<Failure, T>> runImpl(
            IRetryAttempt retryAttempt,
            Supplier<CompletableFuture<Either<Action, T>>> supplierAsync) {
        final var loggerTag = "[AsyncRetryScheduler]";
        final var future = new CompletableFuture<Either<Failure, T>>();
        CompletableFuture.runAsync(() -> supplierAsync.get().thenAcceptAsync(either -> {
            either.voidFold(action -> {
                if (action instanceof Action.TryAgain) {
                    // tryAgain yields the successor attempt, or empty once the limit is reached.
                    // In the empty case the future gets Left(Exhausted), and onExhausted's
                    // BillingResult is attached only if a supplier was set; that supplier is
                    // evaluated just at this moment.
                    OptionalUtils.voidFold(
                            retryAttempt.tryAgain(),
                            newRetryAttempt -> {
                                Logger.debug(String.format(Locale.getDefault(),
                                        "%s Re-scheduling [%s]", loggerTag, newRetryAttempt.toString()));
                                // Each retry builds its own future through runImpl and forwards
                                // its outcome into this one, so the caller's first future reports
                                // the end of the whole chain. The delay is getTimeoutInSecs times
                                // 1000, truncated to milliseconds: 0.5 s gives 500 ms.
                                scheduledExecutorService.schedule(
                                        () -> runImpl(newRetryAttempt, supplierAsync)
                                                .whenCompleteAsync((result, t) -> {
                                                    if (t != null) {
                                                        future.completeExceptionally(t);
                                                    } else {
                                                        future.complete(result);
                                                    }
                                                }),
                                        (long)(1000.0f * newRetryAttempt.getTimeoutInSecs()),
                                        TimeUnit.MILLISECONDS);
                            },
                            () -> FutureUtils.completeAsLeft(future,
                                    Failure.Exhausted.getInstance()
                                            .withBillingResultOverride(retryAttempt.getOnExhausted() != null
                                                    ? retryAttempt.getOnExhausted().get() : null)));
                } else if (action instanceof Action.Terminate) {
                    // The Terminate's message, if any, travels into the Terminated failure.
                    future.complete(Either.left(Failure.Terminated.of((Action.Terminate)action)));
                } else {
                    // Action has a public implicit constructor, so other subclasses can reach
                    // here; they end as Aborted with an error naming the class.
                    future.complete(Either.left(new Failure.Aborted(Error.forMessage(
                            String.format(Locale.getDefault(),
                                    "Unsupported async retry scheduler action: '%s'", action.getClass().getSimpleName())))));
                }
            }, t -> future.complete(Either.right(t)));
        }).exceptionally(t -> {
            future.completeExceptionally(t);
            return null;
        })).exceptionally(t -> {
            future.completeExceptionally(t);
            return null;
        });
        return future;
    }

    /**
     * A base class for specifying an action to perform with the current retry attempt.
     * Use one of the derived subclasses to specify the action:
     * <ul>
     *     <li>{@link TryAgain}</li>
     *     <li>{@link Terminate}</li>
     * </ul>
     */
    public static abstract class Action {
        /**
         * Use an instance of this class to request the service to make another retry attempt.
         * If allowed (depending on the specified {@link RetryPolicy}), this will make the service re-schedule
         * for the current attempt to be retried later.
         * Otherwise, if the limit of attempts has been reached, the service will finish with a
         * {@link com.privonor.android.billing.BillingClient.BillingResponseCode#ERROR}.
         */
        public static final class TryAgain extends Action {
            /**
             * TryAgain carries no state, so one shared instance serves every request.
             */
            private static final TryAgain INSTANCE = new TryAgain();
        }

        /**
         * Use an instance of this class to request the service to terminate the operation.
         * If specified, a message will be used as a purchase error.
         */
        public static final class Terminate extends Action {
            private Terminate() {
                this(null);
            }

            private Terminate(String msgOrNull) {
                message = msgOrNull;
            }

            /**
             * Shared instance for terminations without a message; forTerminate(String) builds a
             * new one each time.
             */
            private static final Terminate INSTANCE = new Terminate();

            private final String message;

            public Optional<String> getMessage() {
                return Optional.ofNullable(message);
            }
        }

        public static TryAgain forTryAgain() {
            return TryAgain.INSTANCE;
        }

        public static Terminate forTerminate() {
            return Terminate.INSTANCE;
        }

        public static Terminate forTerminate(String msgOrNull) {
            return new Terminate(msgOrNull);
        }

        /**
         * Only the error's message is kept.
         */
        public static Terminate forTerminate(Error error) {
            return forTerminate(error.message);
        }
    }

    public static abstract class Failure {
        /**
         * Dispatches on runtime type; the last branch casts to Terminated, so only the three
         * nested subclasses are expected.
         */
        public <T> T fold(Function<Aborted, T> onAborted, Function<Exhausted, T> onExhausted,
                          Function<Terminated, T> onTerminated) {
            if (this instanceof Aborted) {
                return onAborted.apply((Aborted)this);
            } else if (this instanceof Exhausted) {
                return onExhausted.apply((Exhausted)this);
            } else {
                return onTerminated.apply((Terminated)this);
            }
        }

        /**
         * Aborted uses its error's own BillingResult. Exhausted uses the override when present,
         * else response code 6. Terminated uses code 6 with toString, which is the message or
         * "Terminated".
         */
        public BillingResult toBillingResult() {
            return fold(aborted -> aborted.error.toBillingResult(),
                    exhausted -> exhausted.getBillingResultOverride()
                            .orElse(BillingResult.create(6, "Exhausted all retries")),
                    terminated -> BillingResult.create(6, terminated.toString()));
        }

        public final static class Aborted extends Failure {
            Aborted(Error error) {
                this.error = error;
            }

            public final Error error;

            @Override
            public String toString() {
                return "Aborted: " + error;
            }
        }

        public final static class Exhausted extends Failure {
            private Exhausted(BillingResult billingResultOverrideOrNull) {
                billingResultOverride = billingResultOverrideOrNull;
            }

            /**
             * Shared override-free instance; withBillingResultOverride returns a new object,
             * leaving this one unchanged.
             */
            private final static class InstanceHolder {
                public final static Exhausted instance = new Exhausted(null);
            }

            public static Exhausted getInstance() {
                return InstanceHolder.instance;
            }

            private final BillingResult billingResultOverride;

            Optional<BillingResult> getBillingResultOverride() {
                return Optional.ofNullable(billingResultOverride);
            }

            public Exhausted withBillingResultOverride(BillingResult billingResultOverrideOrNull) {
                return new Exhausted(billingResultOverrideOrNull);
            }

            @Override
            public String toString() {
                return "Exhausted";
            }
        }

        public final static class Terminated extends Failure {
            private Terminated(String msgOrNull) {
                message = msgOrNull;
            }

            private Terminated() {
                this(null);
            }

            private final static class InstanceHolder {
                public final static Terminated instance = new Terminated();
            }

            private final String message;

            public Optional<String> getMessage() {
                // The message is passed through NonEmptyString.of, and toString falls back to
                // "Terminated" whenever that yields no value.
                return NonEmptyString.of(message).map(NonEmptyString::getString);
            }

            /**
             * A message builds a new Terminated; no message reuses the shared instance.
             */
            public static Terminated of(Action.Terminate action) {
                return OptionalUtils.fold(
                        action.getMessage(),
                        Terminated::new,
                        () -> InstanceHolder.instance);
            }

            @Override
            public String toString() {
                return getMessage().orElse("Terminated");
            }
        }
    }

    /**
     * State of one attempt: how to get the next one, how long to wait before it runs, and the hook
     * evaluated on exhaustion.
     */
    abstract static class IRetryAttempt {
        public abstract RetryPolicy withOnExhausted(Supplier<BillingResult> onExhausted);
        abstract Optional<IRetryAttempt> tryAgain();
        abstract float getTimeoutInSecs();
        abstract Supplier<BillingResult> getOnExhausted();
    }

    public static abstract class RetryPolicy extends IRetryAttempt {
        /**
         * Retries at a fixed delay. maxNumAttempts counts every run including the first: with 3,
         * runs have indexes 0, 1 and 2, and a TryAgain on index 2 gives newAttemptIndex 3, which
         * is not below 3, so the run is exhausted. A value of 1 or less exhausts on the first
         * TryAgain.
         */
        public final static class Constant extends RetryPolicy {
            private Constant(int attemptIndex, int maxNumAttempts, float delayBetweenAttemptsInSecs,
                    Supplier<BillingResult> onExhausted) {
                super(onExhausted);
                this.attemptIndex = attemptIndex;
                this.maxNumAttempts = maxNumAttempts;
                this.delayBetweenAttemptsInSecs = delayBetweenAttemptsInSecs;
            }

            private final int attemptIndex;
            private final int maxNumAttempts;
            private final float delayBetweenAttemptsInSecs;

            @Override
            Optional<IRetryAttempt> tryAgain() {
                // The successor keeps the limit, the delay and the onExhausted hook; only the
                // index moves.
                final int newAttemptIndex = attemptIndex + 1;
                return OptionalUtils.<IRetryAttempt>of(
                        newAttemptIndex < maxNumAttempts,
                        () -> new Constant(newAttemptIndex, maxNumAttempts, delayBetweenAttemptsInSecs, getOnExhausted()));
            }

            @Override
            float getTimeoutInSecs() {
                return delayBetweenAttemptsInSecs;
            }

            @Override
            public RetryPolicy withOnExhausted(Supplier<BillingResult> onExhausted) {
                return new Constant(attemptIndex, maxNumAttempts, delayBetweenAttemptsInSecs, onExhausted);
            }

            @Override
            public String toString() {
                return String.format(Locale.getDefault(), "%s (attemptIndex=%d" +
                        " maxNumAttempts=%d delayBetweenAttemptsInSecs=%f)",
                        getClass().getSimpleName(), attemptIndex, maxNumAttempts, delayBetweenAttemptsInSecs);
            }
        }

        /**
         * Retries with growing delays. A null maxNumAttempts means unlimited, and a negative
         * maxDelayInSecs means no cap. nextDelayInSecs is the wait before this attempt, 0 for the
         * first run.
         */
        public final static class Exponential extends RetryPolicy {
            private Exponential(float baseDelayInSecs, float maxDelayInSecs, float maxRandomExtraDelayInSecs,
                                Integer maxNumAttemptsOrNull, int attemptIndex, float nextDelayInSecs,
                                Supplier<BillingResult> onExhausted) {
                super(onExhausted);
                this.baseDelayInSecs = baseDelayInSecs;
                this.maxDelayInSecs = maxDelayInSecs;
                this.maxRandomExtraDelayInSecs = maxRandomExtraDelayInSecs;
                this.maxNumAttempts = maxNumAttemptsOrNull;
                this.attemptIndex = attemptIndex;
                this.nextDelayInSecs = nextDelayInSecs;
            }

            private final float baseDelayInSecs;
            private final float maxDelayInSecs;
            private final float maxRandomExtraDelayInSecs;
            private final Integer maxNumAttempts;
            private final int attemptIndex;
            private final float nextDelayInSecs;

            @Override
            Optional<IRetryAttempt> tryAgain() {
                final int newAttemptIndex = attemptIndex + 1;
                // Unlike Constant, the limit counts retries after the first run: with 3, indexes 1
                // to 3 are allowed, and index 4 is refused, giving four runs in all.
                if ((maxNumAttempts != null) && (newAttemptIndex > maxNumAttempts)) {
                    return Optional.empty();
                }
                final float newRandomExtraDelayInSecs = (maxRandomExtraDelayInSecs > 0.0f)
                        ? MiscUtils.randomInclusive(maxRandomExtraDelayInSecs) : 0.0f;
                // Once the stored delay has reached the cap it stays there; otherwise it is base
                // times e to the current index. Default trace: index 0 gives 0.5 s, index 1 gives
                // about 1.36 s, and index 2 gives about 3.69 s, clamped to 3 s.
                final double newDelayUnboundedInSecs =
                        (maxDelayInSecs >= 0.0f) && ((maxDelayInSecs + newRandomExtraDelayInSecs) > 0.0f) && (nextDelayInSecs >= maxDelayInSecs)
                                ? maxDelayInSecs
                                : baseDelayInSecs * Math.exp(attemptIndex);
                // When maxDelayInSecs is non-negative the new delay is clamped to it; a negative
                // cap leaves the unbounded value.
                return Optional.ofNullable((IRetryAttempt) new Exponential(
                        baseDelayInSecs,
                        maxDelayInSecs,
                        maxRandomExtraDelayInSecs,
                        maxNumAttempts,
                        newAttemptIndex,
                        (float)(maxDelayInSecs >= 0.0f
                                ? Math.min(newDelayUnboundedInSecs, maxDelayInSecs)
                                : newDelayUnboundedInSecs),
                        getOnExhausted()));
            }

            @Override
            float getTimeoutInSecs() {
                return nextDelayInSecs;
            }

            @Override
            public RetryPolicy withOnExhausted(Supplier<BillingResult> onExhausted) {
                return new Exponential(
                        baseDelayInSecs,
                        maxDelayInSecs,
                        maxRandomExtraDelayInSecs,
                        maxNumAttempts,
                        attemptIndex,
                        nextDelayInSecs,
                        onExhausted);
            }

            @Override
            public String toString() {
                return String.format(Locale.getDefault(), "%s (attemptIndex=%d" +
                        " nextDelayInSecs=%f maxNumAttempts=%s maxDelayInSecs=%f maxRandomExtraDelayInSecs=%f)",
                        getClass().getSimpleName(), attemptIndex, nextDelayInSecs,
                        (maxNumAttempts != null) ? String.valueOf(maxNumAttempts) : "<unlimited>",
                        maxDelayInSecs, maxRandomExtraDelayInSecs);
            }
        }

        /**
         * onExhausted may be null; the scheduler checks for that before calling it.
         */
        protected RetryPolicy(Supplier<BillingResult> onExhausted) {
            this.onExhausted = onExhausted;
        }

        private final Supplier<BillingResult> onExhausted;

        @Override
        Supplier<BillingResult> getOnExhausted() {
            return onExhausted;
        }

        /**
         * Starts at index 0 with no exhaustion hook; withOnExhausted adds one by copying.
         */
        public static Constant forConstant(int maxNumAttempts, float delayBetweenAttemptsInSecs) {
            return new Constant(0, maxNumAttempts, delayBetweenAttemptsInSecs, null);
        }

        /**
         * Starts at index 0 with nextDelayInSecs 0; the first run is not delayed, so the delay
         * only matters through tryAgain.
         */
        public static Exponential forExponential(float baseDelayInSecs, float maxDelayInSecs,
                                                 float maxRandomExtraDelayInSecs, Integer maxNumAttemptsOrNull) {
            return new Exponential(baseDelayInSecs, maxDelayInSecs, maxRandomExtraDelayInSecs,
                    maxNumAttemptsOrNull, 0, 0.0f, null);
        }

        /**
         * Millisecond values become seconds by dividing by 1000, so 1500 ms gives 1.5 s. A missing
         * max interval or random extra becomes -1: no cap and no extra. requireNonNull throws if
         * the profile's fold yields null.
         */
        public static RetryPolicy fromProfile(RetryProfile retryProfile) {
            return Objects.requireNonNull(retryProfile.fold(
                    forUniform -> forConstant(
                            forUniform.getMaxNumAttempts(),
                            forUniform.getIntervalMillis() / 1000.0f),
                    forBackout -> forExponential(
                            forBackout.getBaseIntervalMillis() / 1000.0f,
                            forBackout.getMaxIntervalMillis() != null
                                    ? forBackout.getMaxIntervalMillis().intValue() / 1000.0f
                                    : -1.0f,
                            forBackout.getMaxRandomExtraDelayMillis() != null
                                    ? forBackout.getMaxRandomExtraDelayMillis().intValue() / 1000.0f
                                    : -1.0f,
                            forBackout.getMaxNumAttempts())));
        }

        /**
         * Profile choice in order: the picker's profile from the policies; if the picker returns
         * null, the policies' default override; if the policies are null or give nothing, the
         * supplied default profile. If all of these are absent, the default policy is used.
         */
        public static RetryPolicy fromRetryPolicies(
                RetryPolicies retryPoliciesOrNull, Function<RetryPolicies, RetryProfile> pickRetryProfile,
                Supplier<RetryProfile> defaultRetryProfileOrNull) {
            return OptionalUtils.or(
                    Optional.ofNullable(retryPoliciesOrNull)
                            .flatMap(nonNullRetryPolicies -> {
                                final RetryProfile pickedRetryProfile = pickRetryProfile.apply(nonNullRetryPolicies);
                                return Optional.ofNullable(pickedRetryProfile == null
                                        ? nonNullRetryPolicies.getDefaultRetryProfileOverride()
                                        : pickedRetryProfile);
                            }),
                    () -> Optional.ofNullable(defaultRetryProfileOrNull)
                            .flatMap(supplier -> Optional.ofNullable(supplier.get())))
                    .map(RetryPolicy::fromProfile)
                    .orElse(DefaultRetryPolicyHolder.INSTANCE);
        }
    }

    private static final class DefaultRetryPolicyHolder {
        /**
         * Built lazily on first use, and shared by run and fromRetryPolicies.
         */
        public static final RetryPolicy INSTANCE = RetryPolicy.forExponential(
                0.5f, 3.0f, 0.1f, 3);
    }
}
