package com.melvinor.smurfsandroid;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import de.bravelin.rooksdk.backend.RookBackendServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * Starts the game for a test as SmurfsAndroidLauncher does. The Rook client reads its base URL
 * once per class loader, so one backend stand-in serves every test.
 */
final class GameHost {
    static RookBackendServer rookBackend;

    static ActivityController<SmurfsAndroid> start() {
        if (System.getProperty("rook.baseUrl") == null) {
            try {
                rookBackend = RookBackendServer.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("rook.baseUrl", rookBackend.getBaseUrl());
        }
        // A device has an Android id; Robolectric's has none until it is set.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.melvinor.smurfsandroid");
        ActivityController<SmurfsAndroid> controller = Robolectric.buildActivity(SmurfsAndroid.class, launch);
        controller.setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, as background work finishes. Counted in
     * passes, because Robolectric stops the clock for classes in this package.
     */
    static void waitFor(BooleanSupplier condition) {
        for (int pass = 0; !condition.getAsBoolean(); pass++) {
            if (pass > 1000) {
                fail("condition not reached in time");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
