/*
 * Forwards ad-handler callbacks to the app's IVerveAPIListener by posting each one to a
 * main-looper Handler, so the listener runs on the UI thread whatever thread calls in. Each
 * callback is forwarded only when both the listener and the zone are non-null, so a null zone
 * silently drops the event. onAdClosed also clears FullScreenAd.FULLSCREENADVIEW.
 */
package com.belrivia.api;

import android.os.Handler;
import android.os.Looper;

import com.belrivia.listeners.IVerveAPIListener;
import com.belrivia.listeners.IVerveFullScreenCallback;

public class VerveFullScreen implements IVerveFullScreenCallback {

    private IVerveAPIListener iVerveAPIListener;
    /**
     * Bound to the main looper in the constructor, so posts target the UI thread even if this
     * object is built on a background thread.
     */
    private Handler handler;

    public VerveFullScreen(IVerveAPIListener iVerveAPIListener) {
        this.handler = new Handler(Looper.getMainLooper());
        this.iVerveAPIListener = iVerveAPIListener;
    }

    @Override
    public void onAdFailedToLoad(final String zone) {
       handler.post(new Runnable() {
           @Override
           public void run() {
               // Both checks run later, on the main thread, when the posted runnable executes.
               if (iVerveAPIListener != null && zone != null) {
                   iVerveAPIListener.onAdFailed(zone);
               }
           }
       });
    }

    @Override
    public void onAdReady(final String zone) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (iVerveAPIListener != null && zone != null) {
                    iVerveAPIListener.onAdReady(zone);
                }
            }
        });
    }

    @Override
    public void onAdShown(final String zone) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (iVerveAPIListener != null && zone != null) {
                    iVerveAPIListener.onAdShown(zone);
                }
            }
        });
    }

    @Override
    public void onRewarded(final String zone) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (iVerveAPIListener != null && zone != null) {
                    // The listener method name differs from this callback's name (onAdRewarded
                    // versus onRewarded).
                    iVerveAPIListener.onAdRewarded(zone);
                }
            }
        });
    }

    @Override
    public void onAdClosed(final String zone) {
        // Cleared immediately on the calling thread rather than inside the runnable, so the static
        // reference is released before the listener hears of the close.
        FullScreenAd.FULLSCREENADVIEW = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (iVerveAPIListener != null && zone != null) {
                    iVerveAPIListener.onAdClosed(zone);
                }
            }
        });
    }

}
