package com.melvinor.smurfsandroid;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import de.bravelin.rooksdk.backend.RookBackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part of starting the game (README: the start command): the Rook backend stand-in,
 * the launcher intent, and the activity's lifecycle, printing what the program logs.
 */
@RunWith(RobolectricTestRunner.class)
public class SmurfsAndroidLauncher {
    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        RookBackendServer rookBackend = RookBackendServer.start(0);
        System.setProperty("rook.baseUrl", rookBackend.getBaseUrl());

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.melvinor.smurfsandroid");
        ActivityController<SmurfsAndroid> controller = Robolectric.buildActivity(SmurfsAndroid.class, launch);
        controller.create().start().resume().visible();
        shadowOf(getMainLooper()).idle();
        controller.pause().stop().destroy();
        rookBackend.stop();
    }
}
