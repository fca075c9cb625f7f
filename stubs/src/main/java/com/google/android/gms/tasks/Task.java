/* Stand-in for Play services' Task (the real library is an AAR not served as a jar).
   Completed once by setResult/setException; listeners run on the main thread or on the executor given. */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Completes through its own setResult and setException, where the library's Task is completed
 * through a TaskCompletionSource; getResult wraps a failure in a plain RuntimeException, where the
 * library throws RuntimeExecutionException, and there is no isComplete or isCanceled.
 */
public class Task<T> {
    private static final Executor MAIN_THREAD = r -> new Handler(Looper.getMainLooper()).post(r);

    private final List<Runnable> mWaiting = new ArrayList<>();
    private boolean mComplete;
    private T mResult;
    private Exception mException;

    public void setResult(T result) {
        complete(result, null);
    }

    public void setException(Exception e) {
        complete(null, e);
    }

    private void complete(T result, Exception e) {
        List<Runnable> waiting;
        synchronized (this) {
            if (mComplete) {
                throw new IllegalStateException("Task is already complete");
            }
            mComplete = true;
            mResult = result;
            mException = e;
            waiting = new ArrayList<>(mWaiting);
            mWaiting.clear();
        }
        for (Runnable r : waiting) {
            r.run();
        }
    }

    private Task<T> whenComplete(Executor executor, Runnable listener) {
        synchronized (this) {
            if (!mComplete) {
                mWaiting.add(() -> executor.execute(listener));
                return this;
            }
        }
        executor.execute(listener);
        return this;
    }

    public synchronized boolean isSuccessful() {
        return mComplete && mException == null;
    }

    public synchronized T getResult() {
        if (!mComplete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (mException != null) {
            throw new RuntimeException(mException);
        }
        return mResult;
    }

    public synchronized Exception getException() {
        return mException;
    }

    // Runs on the main thread; the activity is not watched.
    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        return whenComplete(MAIN_THREAD, () -> listener.onComplete(this));
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        return addOnSuccessListener(MAIN_THREAD, listener);
    }

    public Task<T> addOnSuccessListener(Executor executor, OnSuccessListener<? super T> listener) {
        return whenComplete(executor, () -> {
            if (isSuccessful()) {
                listener.onSuccess(getResult());
            }
        });
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return addOnFailureListener(MAIN_THREAD, listener);
    }

    public Task<T> addOnFailureListener(Executor executor, OnFailureListener listener) {
        return whenComplete(executor, () -> {
            Exception e = getException();
            if (e != null) {
                listener.onFailure(e);
            }
        });
    }
}
