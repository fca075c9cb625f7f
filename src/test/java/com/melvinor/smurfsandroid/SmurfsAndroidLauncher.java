package com.melvinor.smurfsandroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part of starting the game (README: the start command): the Rook backend stand-in,
 * the launcher intent and the activity's lifecycle, printing what the program logs.
 */
@RunWith(RobolectricTestRunner.class)
public class SmurfsAndroidLauncher {
    @Test
    public void launch() {
        ShadowLog.stream = System.out;
        GameHost.start().pause().stop().destroy();
        GameHost.rookBackend.stop();
    }
}
