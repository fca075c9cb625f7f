/*
 * Launches the game through GameHost and checks that startup wires every part to the same
 * activity. The parts are the engine bridge, CloudSave, the HTTP client, the shared layout holding
 * both the web view and the GL view, and the ad network, whose private event listener is read by
 * reflection.
 */
package com.melvinor.smurfsandroid;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.melvinor.smurfsandroid.CloudSave.CloudSave;
import com.melvinor.smurfsandroid.adnetwork.AdNetworkBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SmurfsAndroidStartTest {
    @Test
    public void launcherStartCreatesAndJoinsEveryPart() throws Exception {
        ActivityController<SmurfsAndroid> controller = GameHost.start();
        SmurfsAndroid activity = controller.get();

        assertSame(activity, CC_Android.GetActivity());
        assertSame(activity, CloudSave.getInstance().getParent());
        assertNotNull(SmurfsAndroid.mHttpClient);
        assertSame(SmurfsAndroid.mLayout, SmurfsWebViews.mWebView.getParent());
        assertSame(SmurfsAndroid.mLayout, activity.mGLView.getParent());
        Field adNetwork = SmurfsAndroid.class.getDeclaredField("mAdNetwork");
        adNetwork.setAccessible(true);
        Field listener = AdNetworkBase.class.getDeclaredField("mEventListener");
        listener.setAccessible(true);
        assertSame(activity, listener.get(adNetwork.get(activity)));
        // The class has no @After, so the activity is torn down here.
        controller.pause().stop().destroy();
    }
}
