/*
 * Tests the Facebook flow that the engine drives through CC_Android.fromNative_Facebook2 with the
 * MelvinorFacebook command constants: login, photo upload, restoring a saved session, logout and
 * dropping an expired session. Setup resets the static login flags and waits until the activity
 * has created mMelvinorFacebook. Each test then sends commands and polls with GameHost.waitFor
 * until the background work is done, because a single looper pass is not enough.
 */
package com.melvinor.smurfsandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    @Before
    public void startWithFacebookReady() {
        // These statics outlive a test, so each run starts logged out with login allowed.
        SmurfsAndroid.mMelvinorFacebook = null;
        SmurfsAndroid.mAllowLogin = true;
        SmurfsAndroid.mLoggedIn = false;
        GameHost.start();
        // The Facebook object is not there right after start, so the setup polls for it.
        GameHost.waitFor(() -> SmurfsAndroid.mMelvinorFacebook != null);
    }

    @Test
    public void loginFetchesTheUserInfoAndASecondLoginWhileOneRunsIsRefused() {
        CC_Android.fromNative_Facebook2(MelvinorFacebook.kFacebookLogin, null, null);
        // The second login is sent before the first finishes; the log shows authorize entered only
        // once.
        CC_Android.fromNative_Facebook2(MelvinorFacebook.kFacebookLogin, null, null);
        GameHost.waitFor(() -> SmurfsAndroid.mMelvinorFacebook.mName != null);
        assertEquals(1, ShadowLog.getLogsForTag("Melvinor Login").stream()
                .filter(l -> l.msg.equals("facebook.authorize ENTRY")).count());
        // After the login, the user counts as logged in and login is allowed again.
        assertTrue(CC_Android.fromNative_LoggedIn() && SmurfsAndroid.mAllowLogin);
    }

    @Test
    public void uploadReadsThePictureAtTheEnginesPathAlsoAfterTheLogin() throws IOException {
        // The engine passes a path relative to external storage, so the picture is written there.
        File picture = new File(Environment.getExternalStorageDirectory(), "fbshots/hut_07.png");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File uploads = new File(RuntimeEnvironment.getApplication().getFilesDir(), "facebook_photos");
        for (int n = 1; n <= 2; n++) { // first through the login, then with its session
            CC_Android.fromNative_Facebook2(MelvinorFacebook.kFacebookUploadPic, "Look at my village!", "fbshots/hut_07.png");
            // Copied into a new local because the lambda needs an effectively final value.
            int uploaded = n;
            GameHost.waitFor(() -> uploads.list() != null && uploads.list().length == uploaded);
        }
        for (File upload : uploads.listFiles()) {
            // Each uploaded file decodes to the 4 by 3 picture written above.
            assertEquals(3, BitmapFactory.decodeFile(upload.getPath()).getHeight());
        }
    }

    @Test
    public void savedSessionIsRestoredAndLogoutClearsItFromTheOptions() {
        SharedPreferences options = SmurfsAndroid.CCsettings;
        options.edit().putString("access_token", "token-1")
                .putLong("expires_in", System.currentTimeMillis() + 3600000).commit();
        CC_Android.fromNative_Facebook2(MelvinorFacebook.kFacebookInit, null, null);
        GameHost.waitFor(CC_Android::fromNative_LoggedIn);

        CC_Android.fromNative_Facebook2(MelvinorFacebook.kFacebookLogout, null, null);
        // Logout removes the token and sets the expiry to 0.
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
