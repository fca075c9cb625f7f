/* Stand-in for Play services' PendingResult (the real library is an AAR not served as a jar).
   The stand-ins do their work when the call is made, so the result is there before await(). */
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public class PendingResult<R> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public R await() {
        return mResult;
    }

    public R await(long time, TimeUnit unit) {
        return mResult;
    }
}
