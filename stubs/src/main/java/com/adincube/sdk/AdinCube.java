/* Stand-in for the AdinCube SDK's AdinCube class (the real SDK is not served by Maven Central). */
package com.adincube.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AdinCube {
    private static final String TAG = "AdinCube";

    private AdinCube() {
    }

    public static void setAppKey(String appKey) {
        Log.i(TAG, "setAppKey " + appKey);
    }

    public static class Rewarded {
        private static AdinCubeRewardedEventListener listener;
        private static boolean ready;

        private Rewarded() {
        }

        public static void setEventListener(AdinCubeRewardedEventListener eventListener) {
            listener = eventListener;
        }

        public static boolean isReady(Activity activity) {
            return ready;
        }

        /**
         * Always succeeds: nothing is loaded, readiness is set and onAdFetched is posted to the
         * main looper, so onFetchError never comes.
         */
        public static void fetch(Activity activity) {
            Log.i(TAG, "Rewarded.fetch");
            new Handler(Looper.getMainLooper()).post(() -> {
                ready = true;
                if (listener != null) {
                    listener.onAdFetched();
                }
            });
        }

        /**
         * Nothing is shown. The listener just receives shown, completed and hidden, in that order.
         */
        public static void show(Activity activity) {
            Log.i(TAG, "Rewarded.show");
            ready = false;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listener != null) {
                    listener.onAdShown();
                    listener.onAdCompleted();
                    listener.onAdHidden();
                }
            });
        }
    }

    public static class UserConsent {
        private UserConsent() {
        }

        public static void setAccepted(Context context) {
            Log.i(TAG, "UserConsent accepted");
        }

        public static void setDeclined(Context context) {
            Log.i(TAG, "UserConsent declined");
        }
    }
}
