/*
 * Drives the game's Java side through the static CC_Android.fromNative_* entry points, as the
 * engine would, and checks what Android then shows: toasts, started intents, the progress bar, web
 * and image views, the soft keyboard and its input connection, text drawn into the shared
 * system-font bitmap, scheduled notifications and a settings label. Each test starts the activity
 * with GameHost.start() and makes its calls. It then runs GameHost.idle(), so work posted to the
 * main looper has run before anything is asserted. Static fields such as SmurfsAndroid.mLayout and
 * the SmurfsWebViews views are read directly, and they carry state from one test to the next.
 */
package com.melvinor.smurfsandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTypeface;

// Legacy graphics: the canvas records the text drawn, the same on x86 and Arm.
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@RunWith(RobolectricTestRunner.class)
public class EngineUiTest {
    @Test
    public void toastShowsEngineText() {
        GameHost.start();
        CC_Android.fromNative_ShowToast("Village saved");
        // Runs the main looper so the toast the call posts is shown before its text is read.
        GameHost.idle();
        assertEquals("Village saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launchUrlStartsViewActivity() {
        SmurfsAndroid activity = GameHost.start().get();
        CC_Android.fromNative_LaunchURL("https://www.example.com/news");
        GameHost.idle();
        // The activity's shadow returns the intent that was started, and the URL arrives unchanged
        // as its data.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://www.example.com/news"), started.getData());
    }

    @Test
    public void sendEmailOffersMailAppsWithVersionSubject() {
        SmurfsAndroid activity = GameHost.start().get();
        CC_Android.fromNative_SendEmail();
        GameHost.idle();
        // The started intent wraps the mail intent under EXTRA_INTENT, as a chooser does, so the
        // SENDTO intent is taken out of it before checking.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("SmurfsAndroid 2.12.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void progressBarShowsFrom0To99AndHidesOtherwise() {
        GameHost.start();
        // The child count before the first call: the bar is added as the next child once and
        // reused after that, which the final count of children + 1 confirms.
        int children = SmurfsAndroid.mLayout.getChildCount();
        int[] values = {0, 100, 99, -1};
        // Traced against the values: 0 and 99 show the bar, 100 and -1 hide it, so the shown range
        // is 0 to 99 inclusive.
        int[] shown = {View.VISIBLE, View.GONE, View.VISIBLE, View.GONE};
        for (int i = 0; i < values.length; i++) {
            CC_Android.fromNative_ProgressBar(values[i]);
            GameHost.idle();
            assertEquals(shown[i], SmurfsAndroid.mLayout.getChildAt(children).getVisibility());
        }
        assertEquals(children + 1, SmurfsAndroid.mLayout.getChildCount());
        // A hiding call leaves the last shown progress in place: after -1 the bar still reports
        // 99.
        assertEquals(99, ((ProgressBar) SmurfsAndroid.mLayout.getChildAt(children)).getProgress());
    }

    @Test
    public void initWebViewLoadsAssetPageOrUrlAndShowsWhenLoaded() {
        SmurfsAndroid activity = GameHost.start().get();
        // View id 1 is the EULA web view, 3 the message box and 2 the overlay menu.
        WebView eula = SmurfsWebViews.mEulaWebView;
        // With the last position argument at -1, the width of 300 is not applied, so the original
        // width must remain.
        int width = eula.getLayoutParams().width;
        CC_Android.fromNative_InitWebViewAndShow(1, "guide", false, 300, 200, 10, -1);
        GameHost.idle();
        // A name without a scheme is loaded from the Webviews asset folder.
        assertEquals("file:///android_asset/Webviews/guide", shadowOf(eula).getLastLoadedUrl());
        assertEquals(width, eula.getLayoutParams().width);
        // The view stays hidden until its page has finished loading.
        assertEquals(View.GONE, eula.getVisibility());
        // The shadow WebView loads nothing itself, so the client's onPageFinished is called by
        // hand to show the view.
        shadowOf(eula).getWebViewClient().onPageFinished(eula, "file:///android_asset/Webviews/guide");
        assertEquals(View.VISIBLE, eula.getVisibility());

        WebView box = SmurfsWebViews.mMessageBoxWebView;
        // A full URL is loaded as given, and the four layout values here become width, height,
        // left margin and top margin in that order.
        CC_Android.fromNative_InitWebViewAndShow(3, "https://www.example.com/news?id=1", true, 300, 200, 10, 20);
        GameHost.idle();
        assertEquals("https://www.example.com/news?id=1", shadowOf(box).getLastLoadedUrl());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) box.getLayoutParams();
        assertArrayEquals(new int[] {300, 200, 10, 20},
                new int[] {params.width, params.height, params.leftMargin, params.topMargin});
        // With a finished callback, web links leave the view for the browser; other links stay.
        assertTrue(shadowOf(box).getWebViewClient().shouldOverrideUrlLoading(box, "http://www.example.com/a"));
        // The overridden link is opened by starting an activity with the link as its data.
        assertEquals(Uri.parse("http://www.example.com/a"), shadowOf(activity).getNextStartedActivity().getData());
        // Returning false lets the WebView load the asset page itself.
        assertFalse(shadowOf(box).getWebViewClient().shouldOverrideUrlLoading(box, "file:///android_asset/Webviews/b"));
    }

    @Test
    public void showAndHideWebViewAndImageView() {
        GameHost.start();
        WebView menu = SmurfsWebViews.mOverlayMenuWebView;
        // Scrolled down before showing, to check that showing the view puts it back at the top.
        menu.scrollTo(0, 40);
        CC_Android.fromNative_ShowWebView(2);
        GameHost.idle();
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(0, menu.getScrollY());
        // Hiding the menu and showing the image are both queued, and one idle runs both.
        CC_Android.fromNative_HideWebView(2);
        CC_Android.fromNative_ShowImageView(0, "Game_Icon.jpg");
        GameHost.idle();
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals(View.VISIBLE, SmurfsWebViews.mPromoImageView.getVisibility());
        // The image name given by the engine resolves to the drawable resource game_icon.
        assertEquals(R.drawable.game_icon, shadowOf(SmurfsWebViews.mPromoImageView.getDrawable()).getCreatedFromResId());
        CC_Android.fromNative_HideImageView(0);
        GameHost.idle();
        assertEquals(View.GONE, SmurfsWebViews.mPromoImageView.getVisibility());
    }

    @Test
    public void currentUrlIsCachedFromTheUiThreadWhileTheViewIsVisible() {
        GameHost.start();
        String first = loadHelp("first");
        CC_Android.fromNative_ShowWebView(0);
        GameHost.idle();
        // This first query only asks the UI thread to refresh the cache; after the idle, the next
        // query returns the loaded URL.
        CC_Android.fromNative_WebViewGetCurrentUrl(0);
        GameHost.idle();
        assertEquals(first, CC_Android.fromNative_WebViewGetCurrentUrl(0));
        String second = loadHelp("second");
        // The answer is the cached URL; the UI thread refreshes it afterwards.
        assertEquals(first, CC_Android.fromNative_WebViewGetCurrentUrl(0));
        GameHost.idle();
        assertEquals(second, CC_Android.fromNative_WebViewGetCurrentUrl(0));
        // Once the view is hidden, the cache is not refreshed: after the third load, the query
        // still answers with the second URL.
        CC_Android.fromNative_HideWebView(0);
        loadHelp("third");
        CC_Android.fromNative_WebViewGetCurrentUrl(0);
        GameHost.idle();
        assertEquals(second, CC_Android.fromNative_WebViewGetCurrentUrl(0));
    }

    // The URL cache is static and outlives a test, so each URL is new.
    private static String loadHelp(String page) {
        // The nanoTime suffix keeps each URL distinct across tests.
        String url = "https://www.example.com/" + page + System.nanoTime();
        CC_Android.fromNative_InitWebViewAndShow(0, url, false, -1, -1, -1, -1);
        GameHost.idle();
        return url;
    }

    @Test
    public void keyboardSettingsReachTheInputConnection() {
        SmurfsAndroid activity = GameHost.start().get();
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        // The type, return key and text are set before the keyboard is shown, and the input
        // connection created later picks them up.
        CC_Android.fromNative_SetKeyboardType(InputType.TYPE_CLASS_NUMBER);
        CC_Android.fromNative_SetKeyboardReturnKeyType(EditorInfo.IME_ACTION_GO);
        CC_Android.fromNative_SetKeyboardText("Gargamel");
        CC_Android.fromNative_ShowKeyboard();
        GameHost.idle();
        assertTrue(activity.mGLView.hasFocus() && shadowOf(imm).isSoftInputVisible());
        EditorInfo info = new EditorInfo();
        // onCreateInputConnection fills in the EditorInfo it is given, which is how the type and
        // options are read back.
        KeyInputConnection connection = (KeyInputConnection) activity.mGLView.onCreateInputConnection(info);
        assertEquals(InputType.TYPE_CLASS_NUMBER, info.inputType);
        // IME_FLAG_NO_EXTRACT_UI is added to the chosen action, which keeps the IME from switching
        // to its full-screen editor.
        assertEquals(EditorInfo.IME_ACTION_GO | EditorInfo.IME_FLAG_NO_EXTRACT_UI, info.imeOptions);
        assertEquals("Gargamel", connection.getEditable().toString());
        assertTrue(connection.IsOpen());
        // While the connection is open, new text replaces its editable at once, without a looper
        // pass.
        CC_Android.fromNative_SetKeyboardText("Azrael");
        assertEquals("Azrael", connection.getEditable().toString());
        CC_Android.fromNative_HideKeyboard();
        GameHost.idle();
        assertFalse(connection.IsOpen() || shadowOf(imm).isSoftInputVisible());
        // Type 0 falls back to TYPE_CLASS_TEXT.
        CC_Android.fromNative_SetKeyboardType(0);
        activity.mGLView.onCreateInputConnection(info);
        assertEquals(InputType.TYPE_CLASS_TEXT, info.inputType);
    }

    @Test
    public void inputConnectionMirrorsImeEditsAsTheGameGetsThem() {
        SmurfsAndroid activity = GameHost.start().get();
        CC_Android.fromNative_SetKeyboardText("a cat");
        KeyInputConnection c = (KeyInputConnection) activity.mGLView.onCreateInputConnection(new EditorInfo());
        // The start is after the end, and the region still covers characters 2 to 5, the word
        // "cat", so composing "car" gives "a car".
        c.setComposingRegion(5, 2);
        c.setComposingText("car", 1);
        assertEquals("a car", mirror());
        c.setComposingText("cart", 1);
        c.commitText("carts", 1);
        assertEquals("a carts", mirror());
        // The cursor sits at the end of "a carts", so 2 characters go before it; nothing lies
        // after it, so asking for 5 removes nothing.
        c.deleteSurroundingText(2, 5);
        assertEquals("a car", mirror());
        // The escape is one code point stored as two chars; deleting one char before the cursor
        // takes out both, so the game is left with "a car" and no half pair.
        c.commitText("\uD83D\uDE00", 1);
        c.deleteSurroundingText(1, 0);
        assertEquals("a car", mirror());
        c.setComposingText("s", 1);
        // Finishing the composition closes the connection.
        c.finishComposingText();
        assertFalse(c.IsOpen());
        // The finished composition stays; the next commit is appended, not diffed against it.
        c.commitText("!", 1);
        assertEquals("a cars!", mirror());
    }

    // The text the game holds after the keys sent, as the connection logs it.
    private static String mirror() {
        String prefix = "KeyInputConnection::EndKeyboardEditing(): ";
        String last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("KeyInputConnection")) {
            // Keeps only the last logged edit result, and returns null if the connection logged
            // none.
            last = item.msg.startsWith(prefix) ? item.msg.substring(prefix.length()) : last;
        }
        return last;
    }

    @Test
    public void systemFontTextIsLaidOutInTheSharedBitmap() throws Exception {
        SmurfsAndroid activity = GameHost.start().get();
        // The returned id selects this canvas in every later call.
        int id = CC_Android.fromNative_CreateSystemFontCanvas(128, 64);
        // 0xFF0000FF with red and blue swapped comes out as red.
        CC_Android.fromNative_SetSystemFontCanvasColors(id, 0xFF0000FF, 0xFF000000);
        // Weight 700 is drawn as a bold typeface.
        CC_Android.fromNative_SetSystemFontCanvasStyle(id, "sans-serif", 700, 16);
        // Read from the results: 12 above the baseline, 4 below and 2 between lines, so one line
        // is 16 high.
        CC_Android.fromNative_SetSystemFontCanvasMetrics(id, 12, 4, 2);
        CC_Android.fromNative_SetSystemFontCanvasPosition(id, 8, 4);
        CC_Android.fromNative_SetSystemFontCanvasAlignment(id, 0, 1);
        // Element 1 is the height: two lines of 16 plus 2 between them gives 34.
        assertEquals(34f, CC_Android.fromNative_QuerySystemFontCanvasTextSize(id, "Smurf\nVillage", 0)[1], 0f);
        CC_Android.fromNative_RenderSystemFontCanvasText(id, "Smurf\nVillage", 0, 1);
        ShadowCanvas canvas = canvas(activity);
        // Each line is drawn as a separate text call, split at the newline.
        assertEquals(2, canvas.getTextHistoryCount());
        ShadowCanvas.TextHistoryEvent first = canvas.getDrawnTextEvent(0), second = canvas.getDrawnTextEvent(1);
        assertEquals("Smurf|Village", first.text + "|" + second.text);
        // Centred in the 60 rows below y 4: the block starts at 17, its first baseline one ascent lower.
        assertArrayEquals(new float[] {8, 29, 8, 47}, new float[] {first.x, first.y, second.x, second.y}, 0f);
        // The engine's colours have red and blue swapped.
        assertEquals(Color.RED, first.paint.getColor());
        assertEquals(new ShadowTypeface.FontDesc("sans-serif", Typeface.BOLD),
                shadowOf(first.paint.getTypeface()).getFontDescription());
        assertEquals(16f, first.paint.getTextSize(), 0f);
    }

    @Test
    public void systemFontBufferGrowsOnlyAndTextRulesHold() throws Exception {
        SmurfsAndroid activity = GameHost.start().get();
        int id = CC_Android.fromNative_CreateSystemFontCanvas(128, 16);
        // The shared bitmap keeps the larger size in each dimension: 128 by 16 and then 32 by 48
        // give 128 by 48.
        CC_Android.fromNative_CreateSystemFontCanvas(32, 48);
        Bitmap grown = (Bitmap) CC_Android.fromNative_GetSystemFontBitmap();
        assertArrayEquals(new int[] {128, 48}, new int[] {grown.getWidth(), grown.getHeight()});
        CC_Android.fromNative_CreateSystemFontCanvas(16, 16);
        // A smaller request keeps the same bitmap object rather than making a new one.
        assertSame(grown, CC_Android.fromNative_GetSystemFontBitmap());

        CC_Android.fromNative_SetSystemFontCanvasMetrics(id, 12, 4, 2);
        // Without wrapping, the empty line after the newline still counts, giving 34; with
        // wrapping (flag 1) it is dropped, leaving one line of 16.
        assertEquals(34f, CC_Android.fromNative_QuerySystemFontCanvasTextSize(id, "Smurf\n", 0)[1], 0f);
        assertEquals(16f, CC_Android.fromNative_QuerySystemFontCanvasTextSize(id, "Smurf\n", 1)[1], 0f);
        // Empty text measures zero in both dimensions.
        assertArrayEquals(new float[] {0, 0}, CC_Android.fromNative_QuerySystemFontCanvasTextSize(id, "", 0), 0f);
        // Wrapped text drops empty lines and trailing spaces; a given size bounds the area for alignment.
        CC_Android.fromNative_SetSystemFontCanvasPosition(id, 0, 2);
        CC_Android.fromNative_SetSystemFontCanvasSize(id, 0, 40);
        // Vertical alignment 2 places the block at the bottom of the given 40-row area.
        CC_Android.fromNative_SetSystemFontCanvasAlignment(id, 0, 2);
        CC_Android.fromNative_RenderSystemFontCanvasText(id, "Smurf  \n\nVillage ", 1, 1);
        ShadowCanvas canvas = canvas(activity);
        assertEquals(2, canvas.getTextHistoryCount());
        assertEquals("Smurf|Village", canvas.getDrawnTextEvent(0).text + "|" + canvas.getDrawnTextEvent(1).text);
        // Top 2 plus the free 40 - 34 = 6 rows puts the block top at 8, and the first baseline is
        // 12 below that, at 20.
        assertEquals(2 + 12 + 40 - 34, canvas.getDrawnTextEvent(0).y, 0f);
        CC_Android.fromNative_DestroySystemFontCanvas(id);
        // A destroyed id is no longer known, and queries on it return null.
        assertNull(CC_Android.fromNative_QuerySystemFontCanvasTextSize(id, "Smurf", 0));
    }

    // The handler's private canvas over the shared bitmap records what is drawn.
    private static ShadowCanvas canvas(SmurfsAndroid activity) throws Exception {
        // mCanvas is private, so it is read by reflection to reach the canvas shadow.
        Field field = SystemFontHandler.class.getDeclaredField("mCanvas");
        field.setAccessible(true);
        return shadowOf((Canvas) field.get(activity.mSystemFontHandler));
    }

    @Test
    public void notificationIsScheduledForAlarmReceiverWhichPostsIt() {
        SmurfsAndroid activity = GameHost.start().get();
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        // Type 2 with a delay of 60 seconds schedules an RTC_WAKEUP alarm 60000 ms from now.
        CC_Android.fromNative_SendNotification(2, "Your crops are ready", 0, 60);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(ShadowSystem.currentTimeMillis() + 60000, alarm.getTriggerAtMs());
        alarms.fireAlarm(alarm);
        GameHost.idle();
        // Each type has its own slot above the base id 325617.
        Notification posted = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(325619);
        assertEquals("Your crops are ready", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void deleteAndClearCancelAlarmsAndNotifications() {
        SmurfsAndroid activity = GameHost.start().get();
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        CC_Android.fromNative_SendNotification(1, "Mushrooms", 0, 30);
        CC_Android.fromNative_SendNotification(2, "Berries", 0, 30);
        // Deleting type 1 cancels its alarm only, and the remaining alarm's intent still carries
        // type 2.
        CC_Android.fromNative_DeleteNotificationWithId(1);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm left = alarms.peekNextScheduledAlarm();
        assertEquals(2, shadowOf(left.operation).getSavedIntent().getIntExtra("type", 0));
        // Firing it posts notification 2, so the clear below has a posted notification and a
        // pending alarm to remove.
        alarms.fireAlarm(left);
        GameHost.idle();
        CC_Android.fromNative_SendNotification(3, "Flowers", 0, 30);
        // Clearing cancels the pending alarm for type 3 and removes the notification already
        // posted.
        CC_Android.fromNative_ClearNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, shadowOf(activity.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void clearNotificationsCancelsTheAlarmsOfAnEarlierRun() {
        ShadowAlarmManager alarms = shadowOf(GameHost.start().get().getSystemService(AlarmManager.class));
        CC_Android.fromNative_SendNotification(45, "Mushrooms", 0, 30);
        CC_Android.fromNative_SendNotification(46, "Berries", 0, 30);
        CC_Android.fromNative_DeleteNotificationWithId(46);
        // A new activity start behaves like a later run, and the alarm for type 45 set before it
        // must still be cancelled.
        GameHost.start();
        CC_Android.fromNative_ClearNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // The scheduled types are kept in the settings under scheduledNotifications; after
        // clearing, that set is empty.
        assertEquals("[]", SmurfsAndroid.CCsettings.getStringSet("scheduledNotifications", null).toString());
    }

    @Test
    @Config(shadows = NativeCalls.Activity.class)
    public void returnAndDeleteKeysReachTheEngineAndTypedKeysDoNot() {
        SmurfsAndroid activity = GameHost.start().windowFocusChanged(true).get();
        CC_Android.fromNative_ShowKeyboard();
        GameHost.idle();
        // Drops the calls made during startup and while showing the keyboard, so only the keys
        // below are compared.
        NativeCalls.calls.clear();
        // The Done action reaches the engine as key code 66, KEYCODE_ENTER.
        activity.mGLView.onCreateInputConnection(new EditorInfo()).performEditorAction(EditorInfo.IME_ACTION_DONE);
        GameHost.idle();
        for (int key : new int[] {KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_A}) {
            activity.mGLView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            activity.mGLView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        // Delete arrives once as 67 for its down and up pair, and the letter A sends nothing.
        assertEquals("[KeyboardInputCode 66, KeyboardInputCode 67]", NativeCalls.calls.toString());
    }

    @Test
    public void alarmReceiverFallsBackToGenericTextAndIgnoresBareIntents() {
        Context app = RuntimeEnvironment.getApplication();
        // An empty alarm_message falls back to the generic text.
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class).putExtra("alarm_message", ""));
        // An intent with no message extra posts nothing, so the count stays at one.
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        assertEquals(1, notifications.size());
        assertEquals("Your Smurfs have completed a task. Come back and check on your village.",
                notifications.getNotification(325617).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void settingsEntryIsTheLabelPairedWithTheValueOrTheValueItself() {
        SmurfsAndroid activity = GameHost.start().get();
        SettingsFragment settings = new SettingsFragment();
        // commitNow attaches the fragment at once, before the lookup uses it.
        activity.getFragmentManager().beginTransaction().add(settings, "settings").commitNow();
        int values = R.array.pref_atlas_quality_values, entries = R.array.pref_atlas_quality_entries;
        // A value found in the values array returns the entry at the same index: "low" gives
        // "Low".
        assertEquals("Low", settings.getEntryForValue(values, entries, "low"));
        // A value that has no label of its own comes back exactly as given.
        assertEquals("ultra", settings.getEntryForValue(values, entries, "ultra"));
    }
}
