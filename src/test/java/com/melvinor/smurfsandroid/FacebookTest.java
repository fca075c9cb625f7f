package com.melvinor.smurfsandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    @Before
    public void startWithFacebookReady() {
        SmurfsAndroid.mMelvinorFacebook = null;
        SmurfsAndroid.mAllowLogin = true;
        SmurfsAndroid.mLoggedIn = false;
        GameHost.start();
        GameHost.waitFor(() -> SmurfsAndroid.mMelvinorFacebook != null);
    }

    @Test
    public void failedLoginAllowsLoginAgainAndASecondLoginWhileOneRunsIsRefused() {
        CC_Android.fromNative_Facebook2(MelvinorFacebook.kFacebookLogin, null, null);
        CC_Android.fromNative_Facebook2(MelvinorFacebook.kFacebookLogin, null, null);
        GameHost.idle();
        GameHost.waitFor(() -> SmurfsAndroid.mAllowLogin);
        assertEquals(1, ShadowLog.getLogsForTag("Melvinor Login").stream()
                .filter(l -> l.msg.equals("facebook.authorize ENTRY")).count());
        assertFalse(CC_Android.fromNative_LoggedIn());
    }

    @Test
    public void savedSessionIsRestoredAndLogoutClearsItFromTheOptions() {
        SharedPreferences options = SmurfsAndroid.CCsettings;
        options.edit().putString("access_token", "token-1")
                .putLong("expires_in", System.currentTimeMillis() + 3600000).commit();
        CC_Android.fromNative_Facebook2(MelvinorFacebook.kFacebookInit, null, null);
        GameHost.waitFor(CC_Android::fromNative_LoggedIn);

        CC_Android.fromNative_Facebook2(MelvinorFacebook.kFacebookLogout, null, null);
        GameHost.waitFor(() -> !options.contains("access_token") && options.getLong("expires_in", -1) == 0);
        assertFalse(CC_Android.fromNative_LoggedIn());
    }

    @Test
    public void expiredSavedSessionIsDroppedOnInit() {
        SharedPreferences options = SmurfsAndroid.CCsettings;
        options.edit().putString("access_token", "token-1")
                .putLong("expires_in", System.currentTimeMillis() - 1000).commit();
        CC_Android.fromNative_Facebook2(MelvinorFacebook.kFacebookInit, null, null);
        GameHost.waitFor(() -> !options.contains("access_token"));
        assertFalse(CC_Android.fromNative_LoggedIn());
    }
}
