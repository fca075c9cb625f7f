package com.melvinor.smurfsandroid;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import com.melvinor.smurfsandroid.CloudSave.CloudSave;
import com.melvinor.smurfsandroid.adnetwork.AdNetworkBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SmurfsAndroidStartTest {
    @Test
    public void launcherStartCreatesAndJoinsEveryPart() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.melvinor.smurfsandroid");
        ActivityController<SmurfsAndroid> controller = Robolectric.buildActivity(SmurfsAndroid.class, launch);
        SmurfsAndroid activity = controller.setup().get();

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
        controller.pause().stop().destroy();
    }
}
