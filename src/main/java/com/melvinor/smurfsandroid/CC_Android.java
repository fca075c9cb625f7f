/*
 * Exposes static entry points, most named fromNative_, through which the game reads device facts,
 * files, preferences and clock values and triggers audio, web views, purchases, cloud saves and
 * analytics on the Android side. Almost every entry point goes through the SmurfsAndroid activity
 * kept in the static mActivity, which only the constructor assigns, so an instance must be built
 * before those calls are made. Many UI requests are packed into a Bundle and handed to
 * runSystemThread under a numeric code, while most others call straight into the activity or a
 * library. Music uses two MediaPlayer slots described by four parallel arrays indexed by slot id;
 * loading prepares asynchronously and a start asked for too early is deferred until the prepared
 * callback. File helpers choose between app-private storage and expansion assets by looking at the
 * file name.
 */
package com.melvinor.smurfsandroid;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Identify;
import com.melvinor.smurfsandroid.CloudSave.CloudSave;
import com.melvinor.smurfsandroid.fabric.AnswersModule;
import com.melvinor.smurfsandroid.fabric.CrashlyticsModule;
import com.google.android.gms.common.GoogleApiAvailability;
import com.cyreria.Log;
import com.tenjin.android.TenjinSDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance implements the MediaPlayer listener interfaces, but its own callbacks at the end of
 * the class are empty. The players built in fromNative_loadMusic get their own anonymous listeners
 * instead. Creating an instance matters mainly because the constructor stores the activity that
 * the static methods use.
 */
public class CC_Android implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    /**
     * The bytes of this string become the AES key in fromNative_SetSV2ItemUnlock. Its length must
     * stay a valid AES key size, 16, 24 or 32 bytes, or cipher init throws and the unlock file is
     * never written.
     */
    private static final String SV2EncryptionKey = "SV2_KEY_16_BYTES";
    private static int CurrentId = -1;

    /**
     * When true, the effect entry points return false before touching the audio manager.
     */
    public static boolean NO_EFFECT = false;
    /**
     * When true, every music entry point returns false at once and leaves the players untouched.
     */
    public static boolean NO_MUSIC = false;
    private static final String TAG = "CC_Android";
    static boolean flag = false;
    private static JSONObject tempJSONObject;
    /**
     * Holds -1 until the first lookup and is then cached. A failed package lookup caches 0, but a
     * missing context returns 0 without caching, so a later call tries again.
     */
    private static long installTime = -1;
    /**
     * Cached result of getAppFirstInstallTimeAsString, built once per process.
     */
    private static String installTimeAsString = null;
    /**
     * Volume given to each newly loaded music player in fromNative_loadMusic; setGlobalMusicVolume
     * updates it.
     */
    private static float mVolume = 1.0f;
    /**
     * Set only by the constructor. Methods that dereference it throw NullPointerException if no
     * instance has been created yet.
     */
    private static SmurfsAndroid mActivity = null;
    public static MediaPlayer mSoundEffects = null;
    /**
     * Last volume passed to fromNative_setMusicVolume for any slot; it is shared by both slots
     * rather than kept per slot.
     */
    public static float mMusicVolume = 1.0f;
    /**
     * Music slots 0 and 1. An id outside 0..1 throws ArrayIndexOutOfBoundsException in every music
     * method that indexes these arrays.
     */
    public static MediaPlayer[] mMusics = new MediaPlayer[2];
    /**
     * True only after a slot's onPrepared callback has run for its current data source.
     * fromNative_startMusic and fromNative_stopMusic check it before acting on the player.
     */
    public static boolean[] mMediaPlayerPrepared = new boolean[2];
    /**
     * Records a start request made while the slot was still preparing; the onPrepared callback
     * starts the player and clears the flag.
     */
    public static boolean[] mMediaPlayerShouldStart = new boolean[2];
    /**
     * Name of the file loaded in each slot, after .mp3 has been rewritten to .ogg. It is null when
     * the slot is empty, has been stopped or unloaded, or has finished playing.
     */
    public static String[] mMusicFiles = new String[2];
    public static int numSoundEffects;
    /**
     * Bounds the loops in fromNative_freeSound, fromNative_pauseMusic and fromNative_startMusic().
     * It must not exceed 2, the length of the slot arrays.
     */
    public static int numMusics;
    /**
     * Collects string properties keyed by property name; a repeated name overwrites the earlier
     * value.
     */
    private static Map<String, String> swrveEventTempMap = new HashMap<String, String>();
    private static byte[] languageCode;
    /**
     * Guards the languageCode cache so the locale is read only once per process.
     */
    private static boolean foundLanguageCode = false;
    /**
     * Stays null until fromNative_RandomSetSeed runs. fromNative_RandomNextInt needs it whenever
     * max differs from min.
     */
    public static Random randomGen;

    /**
     * Stores the activity for the static methods and marks both music slots unprepared.
     */
    public CC_Android(SmurfsAndroid activity) {
        mActivity = activity;
        mMediaPlayerPrepared[0] = mMediaPlayerPrepared[1] = false;
        Log.d(TAG, "Created");
    }

    public static SmurfsAndroid GetActivity() {
        return mActivity;
    }

    /**
     * Returns the first-install time in milliseconds since the epoch, or 0 when it cannot be
     * found. The value is cached in installTime.
     */
    public static long getAppFirstInstallTime() {
        if (installTime != -1) {
            return installTime;
        }
        Context context = null;
        if (mActivity != null) {
            context = mActivity.getApplicationContext();
        }
        if (null == context) {
            return 0;
        }
        try {
            // Newer platforms report firstInstallTime directly. Older ones fall back to the
            // last-modified time of the installed APK file, which is only an approximation of the
            // install moment.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                installTime = packageInfo.firstInstallTime;
            } else {
                String appFile = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).sourceDir;
                installTime = new File(appFile).lastModified();
            }
            return installTime;
        } catch (NameNotFoundException e) {
            installTime = 0;
            return 0;
        }
    }

    /**
     * Whole days between now and install, truncated by TimeUnit. For example, 36 hours gives 1.
     * Math.abs turns a clock set before the install time into a positive count. When the install
     * time is unknown (0), the result counts days since the epoch.
     */
    public static int getDaysSinceAppFirstInstall() {
        long install = getAppFirstInstallTime();
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        Calendar installCal = Calendar.getInstance();
        installCal.setTimeInMillis(install);
        long diff = Math.abs(now.getTimeInMillis() - installCal.getTimeInMillis());
        return (int) TimeUnit.MILLISECONDS.toDays(diff);
    }

    /**
     * Formats the install time with the default time zone as date, time with milliseconds, and an
     * RFC 822 zone offset such as +0100. The first result is cached, so later zone changes are not
     * reflected.
     */
    public static String getAppFirstInstallTimeAsString() {
        if (installTimeAsString != null) {
            return installTimeAsString;
        }
        long installTime = getAppFirstInstallTime();
        Calendar mydate = Calendar.getInstance();
        mydate.setTimeInMillis(installTime);
        Date installTimeDate = mydate.getTime();
        SimpleDateFormat sdfTimeStamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        String timeStamp = sdfTimeStamp.format(installTimeDate);
        installTimeAsString = timeStamp;
        return timeStamp;
    }

    public static void fromNative_cleanupOldSaves() {
        Log.v("fromNative_cleanupOldSaves", "On the java side...");
        mActivity.cleanupOldSaves();
    }

    /**
     * Billing is checked only on non-Kindle builds, as flagged by amazonKindle on the activity.
     */
    public static void fromNative_CheckGoogleBilling() {
        Log.v("fromNative_CheckGoogleBilling", "On the java side...");
        if (!mActivity.amazonKindle) {
            mActivity.CheckGoogleBilling();
        }
    }

    /**
     * Like the other byte[] getters here, it encodes with the platform default charset; the native
     * side receives raw bytes with no terminator.
     */
    public static byte[] fromNative_GetModel() {
        return android.os.Build.MODEL.getBytes();
    }

    public static byte[] fromNative_GetVersion() {
        return "2.12.0".getBytes();
    }

    public static byte[] fromNative_GetAndroidVersion() {
        return android.os.Build.VERSION.RELEASE.getBytes();
    }

    /**
     * Returns the first signing certificate as a hex character string, or the bytes of the
     * fallback literal when the package lookup fails or lists no signatures.
     */
    public static byte[] fromNative_GetApkSignature() {
        try {
            PackageInfo packageInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), PackageManager.GET_SIGNATURES);

            if (packageInfo.signatures.length > 0) {
                String signature = packageInfo.signatures[0].toCharsString();

                Log.d(TAG, "Apk signature is: " + signature);

                return signature.getBytes();
            }
        } catch (NameNotFoundException e) {
            Log.d(TAG, "Can't find apk signature!");
        }

        return "Unknow".getBytes();
    }

    /**
     * Maps the default locale's three-letter ISO 639-2 code to a two-letter game code and caches
     * the bytes. Both variant codes are accepted for French and German; for example, "deu" or
     * "ger" gives "GE". Any other language, or an exception from getISO3Language, leaves "EN".
     */
    public static byte[] fromNative_GetLangID() {
        if (foundLanguageCode) {
            return languageCode;
        }
        String lang = "EN";
        try {
            Locale current = Locale.getDefault();
            String currentLang = current.getISO3Language();

            if (currentLang.equals("fra") || currentLang.equals("fre")) {
                lang = "FR";
            } else if (currentLang.equals("ger") || currentLang.equals("deu")) {
                lang = "GE";
            } else if (currentLang.equals("ita")) {
                lang = "IT";
            } else if (currentLang.equals("spa")) {
                lang = "SP";
            }
        } catch (Exception e) {
            Log.e(TAG, "fromNative_GetLangID - Exception e1: " + e.getMessage());
            e.printStackTrace();
        }
        languageCode = lang.getBytes();
        foundLanguageCode = true;
        return languageCode;
    }

    /**
     * Returns the device code name (Build.DEVICE), the same value as fromNative_GetDeviceInfo.
     */
    public static String fromNative_GetDeviceModel() {
        String model = android.os.Build.MODEL;
        String device = android.os.Build.DEVICE;
        String product = android.os.Build.PRODUCT;
        String board = android.os.Build.BOARD;
        return device;
    }

    public static String fromNative_GetDeviceInfo() {
        return Build.DEVICE;
    }

    public static String fromNative_GetDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static boolean fromNative_IsAmazon() {
        return mActivity.amazonKindle;
    }

    public static String fromNative_GetAmazonReceipt() {
        return mActivity.amazonReceipt;
    }

    /**
     * Exact, case-sensitive comparison of Build.MODEL with a single fixed model string.
     */
    public static boolean fromNative_IsKindle() {
        return android.os.Build.MODEL.equals("Kindle Fire");
    }

    /**
     * Selects one field of the current local time. 0 gives the year, 1 the month, 2 the day of the
     * month, 3 the hour from 0 to 23, 4 the minute and 5 the second; any other id returns 99.
     * Calendar.MONTH counts from 0, so 1 is added and March is returned as 3.
     */
    public static int fromNative_GetDate(int DateId) {
        Calendar now = Calendar.getInstance(TimeZone.getDefault());
        int retVal = 99;
        switch (DateId) {
            case 0:
                retVal = now.get(Calendar.YEAR);
                break;
            case 1:
                retVal = now.get(Calendar.MONTH) + 1;
                break;
            case 2:
                retVal = now.get(Calendar.DAY_OF_MONTH);
                break;
            case 3:
                retVal = now.get(Calendar.HOUR_OF_DAY);
                break;
            case 4:
                retVal = now.get(Calendar.MINUTE);
                break;
            case 5:
                retVal = now.get(Calendar.SECOND);
                break;
            default:
                break;
        }
        return retVal;
    }

    /**
     * The text travels under the bundle key "text", which the runSystemThread handler for code
     * 12346 must read.
     */
    public static void fromNative_ShowToast(String toastString) {
        Log.d("Show Toast Message", toastString);
        Bundle bundle = new Bundle();
        bundle.putString("text", toastString);
        mActivity.runSystemThread(12346, bundle);
    }

    public static void fromNative_Accelerometer(boolean on) {
        Log.d("Toggle Accelerometer", "DoWhat=" + on);
        mActivity.ToggleAccelerometer(on);
    }

    public static void fromNative_ClearNotifications() {
        mActivity.cancelNotifications();
    }

    public static void fromNative_SendNotification(int nId, String txt, int iconID, int notificationTime) {
        Log.d("fromNativeNotification=" + txt, "time=" + notificationTime);
        mActivity.sendNotification(nId, txt, iconID, notificationTime);
    }

    public static void fromNative_DeleteNotification() {
    }

    public static void fromNative_SendEmail() {
        Bundle data = new Bundle();
        mActivity.runSystemThread(12371, data);
    }

    public static void fromNative_DeleteNotificationWithId(int nID) {
        mActivity.deleteNotificationWithId(nID);
    }

    /**
     * The flag travels under the key "action" with code 12369.
     */
    public static void fromNative_PaypalButton(boolean DoWhat) {
        Bundle data = new Bundle();
        data.putBoolean("action", DoWhat);
        mActivity.runSystemThread(12369, data);
    }

    public static void fromNative_CRAMAction(int DoWhat) {
        Bundle data = new Bundle();
        data.putInt("action", DoWhat);
    }

    public static void fromNative_Chartboost(int DoWhat) {
        Bundle data = new Bundle();
        mActivity.runSystemThread(12375, data);
    }

    /**
     * Returns the bytes of whatever string the activity's getDate builds for the given day count.
     */
    public static byte[] fromNative_GetDateString(int days) {
        return mActivity.getDate(days).getBytes();
    }

    /**
     * Integer division truncates milliseconds, so 1999 ms after a whole second still reports that
     * second.
     */
    public static long fromNative_CCSecondsSince1970() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Adds the default zone's current offset, daylight saving included, to UTC time. In a zone at
     * UTC+2 the result is 7200 seconds larger than fromNative_CCSecondsSince1970.
     */
    public static long fromNative_CCLocalizedSecondsSince1970() {
        Calendar now = Calendar.getInstance(TimeZone.getDefault());
        return (now.getTimeInMillis() + now.getTimeZone().getOffset(now.getTimeInMillis())) / 1000;
    }

    /**
     * Zone offset in seconds at this instant, daylight saving included; for example, UTC-5 gives
     * -18000.
     */
    public static long fromNative_CCTimeZoneDifference() {
        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getOffset(System.currentTimeMillis());
        return offset / 1000;
    }

    /**
     * Bytes of memory the system reports as available right now.
     */
    public static long fromNative_CCAvailableMemory() {
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        ActivityManager myMgr = (ActivityManager) mActivity.getSystemService(mActivity.ACTIVITY_SERVICE);
        myMgr.getMemoryInfo(outInfo);
        return outInfo.availMem;
    }

    /**
     * Total memory in bytes, from the MemoryInfo.totalMem field, which exists from API level 16.
     */
    public static long fromNative_CCTotalMemory() {
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        ActivityManager myMgr = (ActivityManager) mActivity.getSystemService(mActivity.ACTIVITY_SERVICE);
        myMgr.getMemoryInfo(outInfo);
        return outInfo.totalMem;
    }

    /**
     * Returns true when the device appears in a fixed table of devices that get low-memory
     * treatment.
     */
    public static boolean fromNative_CCIsLowMemDevice() {
        final class DeviceInfo {
            public final String mRetailBranding;
            public final String mMarketingName;
            public final String mDevice;
            public final String mModel;

            public DeviceInfo(String retailBranding, String marketingName, String device, String model) {
                mRetailBranding = retailBranding;
                mMarketingName = marketingName;
                mDevice = device;
                mModel = model;
            }
        }
        // Only mModel and mDevice are compared; the branding and marketing names in each entry are
        // descriptive only.
        DeviceInfo[] lowMemDevices = new DeviceInfo[]{
                new DeviceInfo (
                        "Samsung",
                        "Galaxy Tab2 10.1",
                        "espresso10att",
                        "SAMSUNG-SGH-I497"
                ),
                new DeviceInfo(
                        "Samsung",
                        "Galaxy Tab2 10.1",
                        "espresso10can",
                        "SGH-I497"
                ),
                new DeviceInfo(
                        "Samsung",
                        "Galaxy Tab2 10.1",
                        "espresso10rf",
                        "GT-P5100"
                ),
                new DeviceInfo(
                        "Samsung",
                        "Galaxy Tab2 10.1",
                        "espresso10spr",
                        "SPH-P500"
                ),
                new DeviceInfo(
                        "Samsung",
                        "Galaxy Tab2 10.1",
                        "espresso10tmo",
                        "SGH-T779"
                ),
                new DeviceInfo(
                        "Samsung",
                        "Galaxy Tab2 10.1",
                        "espresso10vzw",
                        "SCH-I915"
                ),
                new DeviceInfo(
                        "Samsung",
                        "Galaxy Tab2 10.1",
                        "espresso10wifi",
                        "GT-P5110"
                ),
                new DeviceInfo(
                        "Samsung",
                        "Galaxy Tab2 10.1",
                        "espresso10wifi",
                        "GT-P5113"
                ),
                new DeviceInfo(
                        "Samsung",
                        "Galaxy Tab2 7.0",
                        "espressorf",
                        "GT-P3100"
                ),
                new DeviceInfo(
                        "Samsung",
                        "Galaxy Tab2 7.0",
                        "espressorf",
                        "GT-P3100B"
                ),
                new DeviceInfo(
                        "Samsung",
                        "Galaxy Tab2 7.0",
                        "espressorf",
                        "GT-P3105"
                ),
                new DeviceInfo(
                        "Samsung",
                        "Galaxy Tab2 7.0",
                        "espressovzw",
                        "SCH-I705"
                ),
                new DeviceInfo(
                        "Samsung",
                        "Galaxy Tab2 7.0",
                        "espressovzw",
                        "SCH-i705"
                ),
                new DeviceInfo(
                        "Samsung",
                        "Galaxy Tab2 7.0",
                        "espressowifi",
                        "GT-P3110"
                ),
                new DeviceInfo(
                        "Samsung",
                        "Galaxy Tab2 7.0",
                        "espressowifi",
                        "GT-P3113"
                ),
        };
        // A match on either the model or the device code name is enough, so one device code name
        // covers every model variant listed under it.
        for (DeviceInfo device : lowMemDevices) {
            if (device.mModel.equals(Build.MODEL) || device.mDevice.equals(Build.DEVICE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always returns 4.
     */
    public static int fromNative_GetGraphicSet() {
        int graphicSet;
        graphicSet = 4;
        Log.d("GetGraphicSet", "Returned=" + graphicSet);
        return graphicSet;
    }

    public static void fromNative_ProgressBar(int ProgressInt) {
        Bundle data = new Bundle();
        data.putInt("data", ProgressInt);
        mActivity.runSystemThread(12374, data);
    }

    public static void fromNative_SaveCRAMInfo(int WidgetKind, String NewsURL) {
    }

    public static void fromNative_SaveCRAMImage(byte[] jpgImageData, int WidgetKind) {
    }

    /**
     * Goes straight to the activity's purchase flow with the pack id unchanged.
     */
    public static void fromNative_BuySmurfBerries(int packID) {
        mActivity.BuySmurfBerries(packID);
    }

    public static void fromNative_BuySmurfBerriesPaypal(int packID) {
        return;
    }

    public static void fromNative_LaunchCameraManager(String strMode) {
        mActivity.LaunchCameraManager(strMode);
    }

    public static void fromNative_UpdateIAPInventory() {
        mActivity.UpdateIAPInventory();
    }

    /**
     * Packs the action and its two strings under the keys action, option and path for
     * runSystemThread code 12361.
     */
    public static void fromNative_Facebook2(int action, String data1, String data2) {
        Log.d("fromNative_Facebook", "SV1 Facebook Action=" + action + " Data1=" + data1 + " Data2=" + data2);
        Bundle data = new Bundle();
        data.putInt("action", action);
        data.putString("option", data1);
        data.putString("path", data2);
        mActivity.runSystemThread(12361, data);
    }

    public static boolean fromNative_facebookIsPhotoPostingSupported() {
        return mActivity.facebookIsPhotoPostingSupported();
    }

    public static boolean fromNative_LoggedIn() {
        return mActivity.isFacebookLoggedIn();
    }

    public static boolean fromNative_Connected() {
        return SmurfsAndroid.CONNECTED;
    }

    public static void fromNative_VanityKeyboard() {
        mActivity.showKeyboard();
    }

    public static byte[] fromNative_GetDeviceID() {
        return mActivity.mDeviceId.getBytes();
    }

    public static byte[] fromNative_GetAndroidID() {
        return SmurfsAndroid.mAndroidID.getBytes();
    }

    public static byte[] fromNative_GetProductID() {
        return mActivity.mProductID.getBytes();
    }

    public static byte[] fromNative_GetLocaleID() {
        return SmurfsAndroid.mLocaleID.getBytes();
    }

    /**
     * Applies form-style URL encoding in UTF-8, so spaces become '+' and reserved characters
     * become %XX; for example, "a b&c" becomes "a+b%26c". If the encoding is rejected, the bytes
     * of an empty string are returned.
     */
    public static byte[] fromNative_EncodeURL(String ByteEncode) {

        String encodedString = "";
        try {
            encodedString = URLEncoder.encode(ByteEncode, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log.d("Input URL", ByteEncode);
        Log.d("Encoded Out", encodedString);
        return encodedString.getBytes();
    }

    public static byte[] fromNative_MD5String(String src) {
        return mActivity.md5String(src).getBytes();
    }

    public static byte[] fromNative_MD5Data(byte[] src, int len) {
        return mActivity.md5Data(src, len).getBytes();
    }

    public static void fromNative_Screenshot(String Location, int x, int y, int w, int h) {
        mActivity.TakeScreenshot(Location, x, y, w, h);
    }

    /**
     * The view's x and y positions are passed under the keys marginLeft and marginTop. hasDelegate
     * travels as hasFinishedCallback for runSystemThread code 12353.
     */
    public static void fromNative_InitWebViewAndShow(int eventID, String url, boolean hasDelegate, float w, float h, float x, float y) {
        Bundle data = new Bundle();
        data.putString("url", url);
        data.putInt("type", eventID);
        data.putBoolean("hasFinishedCallback", hasDelegate);
        data.putFloat("width", w);
        data.putFloat("height", h);
        data.putFloat("marginLeft", x);
        data.putFloat("marginTop", y);
        mActivity.runSystemThread(12353, data);
    }

    public static void fromNative_HideWebView(int EventId) {
        Bundle data = new Bundle();
        data.putInt("type", EventId);
        mActivity.runSystemThread(12354, data);
    }

    public static void fromNative_ShowWebView(int EventId) {
        Bundle data = new Bundle();
        data.putInt("type", EventId);
        mActivity.runSystemThread(12352, data);
    }

    /**
     * When the view is visible, it first asks runSystemThread (code 12348) to read the JavaScript
     * variable. The return value is whatever GetCheckBoxResult holds at the moment of the call.
     * For a hidden view, only that stored value is returned.
     */
    public static boolean fromNative_WebViewIsCheckBoxChecked(int EventId, String jsVarName) {
        if (mActivity.mSmurfsWebViews.IsWebViewVisible(EventId)) {
            Bundle data = new Bundle();
            data.putInt("type", EventId);
            data.putString("name", jsVarName);
            mActivity.runSystemThread(12348, data);
        }
        return mActivity.mSmurfsWebViews.GetCheckBoxResult(EventId, jsVarName);
    }

    /**
     * Follows the same pattern as the checkbox query: a refresh request under code 12349 only for
     * a visible view, then the value currently stored by mSmurfsWebViews.
     */
    public static String fromNative_WebViewGetCurrentUrl(int EventId) {
        if (mActivity.mSmurfsWebViews.IsWebViewVisible(EventId)) {
            Bundle data = new Bundle();
            data.putInt("type", EventId);
            mActivity.runSystemThread(12349, data);
        }
        return mActivity.mSmurfsWebViews.GetCurrentUrl(EventId);
    }

    public static void fromNative_WebViewGoBack(int EventId) {
        Bundle data = new Bundle();
        data.putInt("type", EventId);
        mActivity.runSystemThread(12350, data);
    }

    public static void fromNative_ShowImageView(int type, String filename) {
        Bundle data = new Bundle();
        data.putString("url", filename);
        data.putInt("type", type);
        mActivity.runSystemThread(12379, data);
    }

    public static void fromNative_HideImageView(int type) {
        Bundle data = new Bundle();
        data.putInt("type", type);
        mActivity.runSystemThread(12380, data);
    }

    public static void fromNative_LaunchURL(String url) {
        Bundle data = new Bundle();
        data.putString("url", url);
        mActivity.runSystemThread(12355, data);
    }

    /**
     * Returns true as soon as the request is dispatched; the outcome of the request is not
     * reflected in the result.
     */
    public static boolean fromNative_URLRequest(String URL) {
        Log.d("fromNative", "URLRequest");
        Bundle data = new Bundle();
        data.putString("url", URL);
        mActivity.runSystemThread(12357, data);
        return true;
    }

    public static boolean fromNative_IsConnected() {
        Log.d("fromNative", "Is Connected?");
        boolean isconnected = SmurfsAndroid.isConnected();
        return (isconnected);
    }

    /**
     * The values are put into a Bundle and read straight back to build the NewRequestTask.
     * RequestID travels as the callback id that identifies this request.
     */
    public static void fromNative_NewRequest(String URL, String Query, int RequestID) {
        Bundle data = new Bundle();
        data.putString("url", URL);
        data.putString("query", Query);
        data.putInt("callback", RequestID);
        Log.d("NewRequest", Query);
        NewRequestTask request = new NewRequestTask(data.getString("url"), data.getString("query"), data.getInt("callback"));
        Log.d("NewRequest", "About To Execute");
        request.execute();
    }

    /**
     * NewName is forwarded unchanged as the "data" byte array; the log line prints the array
     * reference, not its contents.
     */
    public static void fromNative_LoadFromURL(String ResourceName, byte[] NewName) {
        Log.d("fromNative", "LoadFromURL->" + ResourceName);
        Log.d("fromNative", "LoadToLoc  ->" + NewName);
        Bundle data = new Bundle();
        data.putString("url", ResourceName);
        data.putByteArray("data", NewName);
        mActivity.runSystemThread(12356, data);
    }

    public static void fromNative_LoadImageFromURL(String ResourceName) {
        Log.d("fromNative", "LoadImageFromURL");
        Bundle data = new Bundle();
        data.putString("url", ResourceName);
        mActivity.runSystemThread(12360, data);
    }

    /**
     * Records the slot and effect counts only. Music players are created lazily in
     * fromNative_loadMusic, and effects are played through the activity's audio manager.
     */
    public static boolean fromNative_initSound(int numSoundFX, int maxMusics, boolean enableEffects) {
        numSoundEffects = numSoundFX;
        numMusics = maxMusics;

        return true;
    }

    /**
     * Stops and releases each non-null music slot below numMusics, and the effect player if one
     * exists.
     */
    public static void fromNative_freeSound() {
        if (mSoundEffects != null) {
            mSoundEffects.stop();
            mSoundEffects.release();
        }
        for (int i = 0; i < numMusics; i++) {
            if (mMusics[i] != null) {
                mMusics[i].stop();
                mMusics[i].release();
            }
        }
    }

    public static void fromNative_pauseMusic() {
        for (int i = 0; i < numMusics; i++) {
            if (mMusics[i] != null) {
                mMusics[i].pause();
            }
        }
    }

    public static void fromNative_startMusic() {
        for (int i = 0; i < numMusics; i++) {
            if (mMusics[i] != null) {
                mMusics[i].start();
            }
        }
    }

    /**
     * Nothing is loaded here; the result only reflects whether effects are enabled.
     */
    public static boolean fromNative_loadEffect(int effectId, String fileLoad) {
        return !NO_EFFECT;
    }

    /**
     * Plays the effect by id through the activity's audio manager, when one exists. It reports
     * true even if no audio manager was available.
     */
    public static boolean fromNative_startEffect(int effectId) {
        if (NO_EFFECT)
            return false;

        if (mActivity.getAudioManager() != null) {
            mActivity.getAudioManager().playSound(effectId);
        }

        return (true);
    }

    public static boolean fromNative_isEffectPlaying(int effectId) {
        return mActivity.getAudioManager().isSoundPlayingWithKey(effectId);
    }

    public static boolean fromNative_stopEffect(int effectId) {
        return (true);
    }

    public static boolean fromNative_unloadEffect(int effectId) {
        return (true);
    }

    public static boolean fromNative_setEffectVolume(int effectId, float volume) {
        return !NO_EFFECT;
    }

    /**
     * MediaPlayer.isPlaying throws IllegalStateException in some player states, for example after
     * release. That exception is caught and reported as not playing.
     */
    public static boolean fromNative_isMusicPlaying(int id) {
        if (NO_MUSIC)
            return false;

        if (mMusics == null)
            return (false);

        if (mMusics[id] == null)
            return (false);

        boolean result = false;

        try {
            if (mMusics[id] != null) {
                result = mMusics[id].isPlaying();
            }
        } catch (Exception e) {
            Log.w("[SoundManager]", "fromNative_isMusicPlaying exception: " + e.getMessage());
        }

        return (result);
    }

    /**
     * Reports true whenever the slot has a player and a recorded file name. This also holds once
     * the player is prepared or playing; the name is cleared on completion, stop, unload or a
     * failed load.
     */
    public static boolean fromNative_isMusicLoading(int id) {
        if (NO_MUSIC)
            return false;

        if (mMusics == null)
            return (false);

        if (mMusics[id] == null)
            return (false);

        boolean loading = false;

        if (mMusicFiles[id] != null)
            loading = true;

        return (loading);
    }

    /**
     * Loads a music file into slot id and prepares it asynchronously. It returns true when
     * preparation was started or the same file is already in the slot. fromNative_startMusic can
     * be called right away, because a start issued before preparation finishes is replayed by the
     * onPrepared callback.
     */
    public static boolean fromNative_loadMusic(int id, String fileName) {
        if (NO_MUSIC)
            return (false);

        // Names are rewritten from .mp3 to .ogg before any comparison, so "theme.mp3" and
        // "theme.ogg" count as the same file for the slot.
        if (fileName.contains(".mp3")) {
            fileName = fileName.replace(".mp3", ".ogg");
        }
        String filePath = null;

        if (mMusics == null) {
            System.out.println("mMusics == null");
            return (false);
        } else {
            System.out.println("mMusics != null");
        }

        // Loading a different file into an occupied slot first goes through fromNative_stopMusic,
        // which resets the player and clears the slot's name and prepared flag.
        if (!fileName.equals(mMusicFiles[id])) {
            if (mMusicFiles[id] != null) {
                fromNative_stopMusic(id);
            }
        }

        // Builds the asset path from the extension: "click.wav" becomes "sounds/click.wav" and
        // "theme.ogg" becomes "Music/theme.ogg". Other names are used as given.
        if (fileName.contains(".wav")) {
            filePath = "sounds/" + fileName;
        } else {
            filePath = fileName;
        }

        if (filePath.contains(".mp3") || filePath.contains(".ogg")) {
            if (filePath.contains(".mp3")) {
                filePath = filePath.replace(".mp3", ".ogg");
            }
            filePath = "Music/" + filePath;
        }

        System.out.println("filename: " + filePath);

        // Reloading the file already in the slot is a no-op that returns true, so repeated load
        // calls do not restart preparation.
        if (mMusics[id] != null && fileName.equals(mMusicFiles[id])) {
            Log.w("[SoundManager]", "Trying to load music that's already loaded.");
            return (true);
        }

        Log.d("[SoundManager]", "Loading music \"" + fileName + "\" in slot " + id + " | Current file is \"" +
                mMusicFiles[id] + "\"");
        // The name is recorded before the load so that the catch block can clear it again on
        // failure.
        mMusicFiles[id] = fileName;

        AssetFileDescriptor afd = null;
        try {
            if (mMusics[id] == null) {
                Log.w("[SoundManager]", "new media player because not initialized");
                mMusics[id] = new MediaPlayer();
            }
            if (mMusics[id] != null) {
                // If the asset cannot be opened, nothing is prepared, but the method still returns
                // true and the slot keeps the new file name.
                afd = mActivity.GetExpansionAssetFd(filePath);
                if (afd != null) {

                    long size = -1;
                    size = (int) afd.getLength();
                    if (size == -1) {
                        System.out.println("There's no file");
                    }

                    // setDataSource is only legal in the Idle state, and reset brings a reused
                    // player back to Idle whatever state it was in.
                    mMusics[id].reset();
                    mMusics[id].setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    mMusics[id].setLooping(false);
                    // On a playback error, the slot holding that player is released and emptied.
                    // Returning false lets MediaPlayer continue with its usual completion
                    // handling, as its error contract specifies.
                    mMusics[id].setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            Log.w("[SoundManager]",
                                    "CC_Android MediaPlayer::onError: what = " + what + " extra = " + extra);
                            for (int i = 0; i < 2; i++) {
                                if (mMusics[i] == mp) {
                                    mMusics[i].release();
                                    mMusics[i] = null;
                                }
                            }
                            return false;
                        }
                    });
                    // Clearing the name when playback ends makes fromNative_isMusicLoading report
                    // false, and lets a later load of the same file go through instead of
                    // returning early.
                    mMusics[id].setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            Log.w("[SoundManager]", "Music finished playing!");
                            for (int i = 0; i < 2; i++) {
                                if (mMusics[i] == mp) {
                                    mMusicFiles[i] = null;
                                }
                            }
                        }
                    });
                    mMusics[id].setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            Log.w("[SoundManager]", "onInfoListener -- what: " + what + " | extra: " + extra);
                            return false;
                        }
                    });

                    // The slot is found by comparing player identity, because the callback knows
                    // only the player. A start requested while preparing is performed here, once,
                    // and the request flag is cleared.
                    mMusics[id].setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            Log.w("[SoundManager]", "MediaPlayer prepared for music");
                            for (int i = 0; i < 2; i++) {
                                if (mMusics[i] == mp) {
                                    mMediaPlayerPrepared[i] = true;
                                    Log.w("[SoundManager]", "MediaPlayer " + i + " prepared for music");
                                    if (mMediaPlayerShouldStart[i] == true) {
                                        mp.start();
                                        mMediaPlayerShouldStart[i] = false;
                                        Log.d("[SoundManager]", "Starting music at " + i + " because requested before prepared");
                                    }
                                }
                            }
                        }
                    });

                    // Both flags are cleared before prepareAsync. This way the callback alone
                    // marks the slot ready, and a start request from a previous load cannot carry
                    // over.
                    mMediaPlayerPrepared[id] = false;
                    mMediaPlayerShouldStart[id] = false;
                    Log.d("[SoundManager]", "New MediaPlayer at index " + id);

                    float volume = mVolume;
                    // New players take the global mVolume, not the last per-slot value in
                    // mMusicVolume.
                    mMusics[id].setVolume(volume, volume);
                    mMusics[id].prepareAsync();

                    // MediaPlayer leaves closing the descriptor to the caller and allows it once
                    // setDataSource has returned, so closing here does not stop preparation.
                    afd.close();
                }
            }

        } catch (Exception e) {
            Log.e("[SoundManager]", "fromNative_loadMusic (case 3) exception: " + e.getMessage());
            e.printStackTrace();
            if (mMusics[id] != null) {
                mMusics[id].release();
            }
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException ignored) {
                }
            }
            mMusics[id] = null;
            mMusicFiles[id] = null;
            return (false);
        }

        return (true);
    }

    /**
     * Resets the slot's player so it can be reused, and forgets the file name. The player object
     * stays in the slot, and the method returns true even if the slot was already empty.
     */
    public static boolean fromNative_unloadMusic(int id) {
        if (NO_MUSIC)
            return (false);

        try {
            if (mMusics == null) {
                System.out.println("mMusic == null");
                return (false);
            }

            if (mMusics[id] != null) {

                Log.w("[SoundManager]", "unloading music in slot " + id);
                mMusics[id].reset();
                mMusicFiles[id] = null;
            }
        } catch (Exception e) {
            Log.e("[SmurfsAndroid]", "fromNative_unloadMusic exception: " + e.getMessage());
            e.printStackTrace();
            mMusics[id] = null;
            mMusicFiles[id] = null;
        }
        return true;
    }

    /**
     * Sets both channels of one slot to the same volume; MediaPlayer expects values from 0.0 to
     * 1.0. It stores the value in mMusicVolume first, and returns false only when music is
     * disabled or the slot is empty.
     */
    public static boolean fromNative_setMusicVolume(int id, float volume) {
		if (NO_MUSIC) {
			return (false);
		}

        if (mMusics == null)
            return (false);

        if (mMusics[id] == null)
            return (false);

        mMusicVolume = volume;

        try {
            if (mMusics[id] != null) {
                mMusics[id].setVolume(volume, volume);
            }
        } catch (Exception e) {
            Log.w("[SoundManager]", "fromNative_setMusicVolume exception: " + e.getMessage());
        }

        return (true);
    }

    /**
     * If the slot is still preparing, the start is queued in mMediaPlayerShouldStart and false is
     * returned, even though playback will begin once preparation finishes. A player that is
     * already playing is left alone, so a repeated call does not restart the track.
     */
    public static boolean fromNative_startMusic(int id) {
        if (NO_MUSIC)
            return (false);

        System.out.println("fromNative_startMusic id:" + id);

        if (mMusics == null) {
            return (false);
        }

        if (mMusics[id] == null) {
            return (false);
        }

        if (mMediaPlayerPrepared[id] == false) {
            Log.w("[SoundManager]", "MediaPlayer at " + id + " is not prepared, not starting ...");
            mMediaPlayerShouldStart[id] = true;
            return (false);
        }

        boolean previouslyPlaying = false;
        try {
            if (mMusics[id] != null) {
                previouslyPlaying = mMusics[id].isPlaying();
                if (previouslyPlaying == false) {
                    mMusics[id].start();
                }
            }
        } catch (Exception e) {
            Log.e("[SmurfsAndroid]", "fromNative_startMusic exception: " + e.getMessage());
            e.printStackTrace();
            return (false);
        }

        return (true);
    }

    /**
     * On an unprepared slot, it only cancels a queued start and returns false. Otherwise it calls
     * reset rather than stop, which returns the player to Idle for reuse by the next load, and
     * clears the slot's name and prepared flag.
     */
    public static boolean fromNative_stopMusic(int id) {
        if (NO_MUSIC)
            return (false);

        if (mMusics == null) {
            return (false);
        }

        if (mMusics[id] == null) {
            return (false);
        }

        if (mMediaPlayerPrepared[id] == false) {
            Log.w("[SoundManager]", "MediaPlayer at " + id + " is not prepared, not stopping... ");
            mMediaPlayerShouldStart[id] = false;
            return (false);
        }

        Log.w("[SoundManager]", "fromNative_stopMusic -- before stop");

        try {
            Log.w("[SoundManager]", "Stopping and resetting media player " + id + " to reuse later");
            if(mMusics[id] != null)
            mMusics[id].reset();
            mMusicFiles[id] = null;
            mMediaPlayerPrepared[id] = false;
        } catch (Exception e) {
            Log.w("[SoundManager]", "fromNative_stopMusic exception: " + e.getMessage());
        }

        Log.w("[SoundManager]", "fromNative_stopMusic -- after stop");

        return (true);

    }

    /**
     * Stores the volume for players loaded later and applies it to every existing slot through
     * fromNative_setMusicVolume. That call ignores it when NO_MUSIC is set, and it also overwrites
     * mMusicVolume.
     */
    public static void setGlobalMusicVolume(float volume) {
        System.out.println("setMusicVolume: " + volume);
        mVolume = volume;

        if (mMusics == null) {
            return;
        }
        try {
            for (int i = 0; i < mMusics.length; i++) {
                if (mMusics[i] != null) {
                    fromNative_setMusicVolume(i, volume);
                }
            }
        } catch (Exception e) {
            Log.e("[SmurfsAndroid]", "setGlobalMusicVolume exception: " + e.getMessage());
            e.printStackTrace();
        }

    }

    public static void fromNative_freeDialog() {
        Log.d("FreeDialog", "???");
    }

    public static void fromNative_showDialog() {
        Log.d("ShowDialog", "????");
    }

    public static void fromNative_dismissDialogNoClick() {
        Log.d("DismissDialog", "????");
    }

    public static void fromNative_CCOptionsInit(String FileName) {
        Log.d("CCOptionsInit", "File=" + FileName);
    }

    /**
     * Writes go through the activity's setSharedPreferences helpers, while the getters below read
     * SmurfsAndroid.CCsettings directly.
     */
    public static void fromNative_CCOptionsSetInt(String IntName, int IntValue) {
        mActivity.setSharedPreferencesIntValue(IntName, IntValue);
    }

    public static int fromNative_CCOptionsGetInt(String IntName, int defaultVal) {
        defaultVal = SmurfsAndroid.CCsettings.getInt(IntName, defaultVal);
        return defaultVal;
    }

    public static void fromNative_CCOptionsSetBool(String BoolName, boolean BoolValue) {
        mActivity.setSharedPreferencesBooleanValue(BoolName, BoolValue);
    }

    public static boolean fromNative_CCOptionsGetBool(String BoolName, boolean defaultVal) {
        defaultVal = SmurfsAndroid.CCsettings.getBoolean(BoolName, defaultVal);
        return defaultVal;
    }

    public static float fromNative_CCOptionsGetFloat(String FloatName, float defaultVal) {
        defaultVal = SmurfsAndroid.CCsettings.getFloat(FloatName, defaultVal);
        return defaultVal;
    }

    /**
     * Unlike the other setters, this one writes CCsettings directly. apply() updates memory at
     * once and writes to disk in the background.
     */
    public static void fromNative_CCOptionsSetFloat(String FloatName, float FloatValue) {
        SmurfsAndroid.CCsettings.edit().putFloat(FloatName, FloatValue).apply();
    }

    public static void fromNative_CCOptionsSetString(String StrName, String StrValue) {
        mActivity.setSharedPreferencesStringValue(StrName, StrValue);
    }

    /**
     * A stored null, or a missing key with a null default, comes back as a single zero byte, so
     * the native side always receives an array.
     */
    public static byte[] fromNative_CCOptionsGetString(String StrName, String defaultVal) {
        defaultVal = SmurfsAndroid.CCsettings.getString(StrName, defaultVal);
        byte[] output = null;

        if (defaultVal == null) {
            output = new byte[]{0};
        } else {
            output = defaultVal.getBytes();
        }
        return output;
    }

    /**
     * Returns the literal "is", not defaultVal, when CCsettings has not been set up yet.
     */
    public static String CCOptionsGetString(String StrName, String defaultVal) {
        if (SmurfsAndroid.CCsettings != null) {
            defaultVal = SmurfsAndroid.CCsettings.getString(StrName, defaultVal);
            return defaultVal;
        }
        return "is";
    }

    public static String fromNative_CCOptionsGetStringJava(String StrName, String defaultVal) {
        defaultVal = SmurfsAndroid.CCsettings.getString(StrName, defaultVal);
        return defaultVal;
    }

    public static void fromNative_CCOptionsSetLong(String StrName, long StrValue) {
        mActivity.setSharedPreferencesLongValue(StrName, StrValue);
    }

    public static long fromNative_CCOptionsGetLong(String StrName, long defaultVal) {
        defaultVal = SmurfsAndroid.CCsettings.getLong(StrName, defaultVal);
        return defaultVal;
    }

    /**
     * Same null-to-zero-byte rule as fromNative_CCOptionsGetString, but it reads the default
     * shared preferences.
     */
    public static byte[] fromNative_DefaultSharedPreferencesGetString(String StrName, String defaultVal) {
        defaultVal = SmurfsAndroid.mDefaultSharedPreferences.getString(StrName, defaultVal);
        byte[] output = null;

        if (defaultVal == null) {
            output = new byte[]{0};
        } else {
            output = defaultVal.getBytes();
        }
        return output;
    }

    /**
     * getFileStreamPath rejects names that contain a path separator. Such names are therefore
     * treated as full paths, and bare names are resolved in the app's private files directory.
     */
    public static boolean fromNative_doesFileExistSimple(String fileName) {
        boolean result = false;
        File exist = null;

        if (fileName.contains("/") || fileName.contains("\\")) {
            exist = new File(fileName);
        } else {
            exist = mActivity.getFileStreamPath(fileName);
        }

        if (exist != null)
            result = exist.exists();

        return (result);
    }

    /**
     * Names that contain one of the listed extensions, or external set to true, are looked up in
     * app-private storage; everything else is looked up as an expansion asset. The test is
     * contains, not endsWith, so "save.dat.bak" or "x.data" also count as private files.
     * fromNative_fileGetSize and fromNative_fileRead use the same list, and the three must stay in
     * step.
     */
    public static boolean fromNative_doesFileExist(String fileName, boolean external) {
        boolean result = false;

        try {
            long size = -1;

            if (fileName.contains(".smurfmap") ||
                    fileName.contains(".smurfsmap") ||
                    fileName.contains(".dat") ||
                    fileName.contains(".jpg") ||
                    external == true ||
                    fileName.contains(".mkt") ||
                    fileName.contains(".crmhvr") ||
                    fileName.contains(".mini")) {
                // A name with a path separator makes getFileStreamPath throw; the outer catch
                // turns that into false.
                File fileExist = mActivity.getFileStreamPath(fileName);

                if (fileExist != null) {
                    result = fileExist.exists();
                }
            } else {
                AssetFileDescriptor afd = mActivity.GetExpansionAssetFd(fileName);
                if (afd != null) {
                    // AssetFileDescriptor reports -1 when the length is unknown, and that case is
                    // treated as missing.
                    size = (int) afd.getLength();
                    if (size == -1) {
                        result = false;
                    } else {
                        result = true;
                    }
                    afd.close();
                    afd = null;
                } else {
                    result = false;
                }
            }
        } catch (Exception e) {
            Log.e("CC_Android", "Checking if file exists exception: " + e.getMessage());
            result = false;
        }

        return (result);
    }

    /**
     * Returns the length in bytes of a file at a full path, or -1 when it does not exist.
     */
    public static long fromNative_fileGetSizeSimple(String fileName) {
        long length = -1;

        File file = new File(fileName);
        if (file.exists())
            length = file.length(); // in byte...

        return length;
    }

    /**
     * Returns the size of a private file or expansion asset, chosen by the same extension rule as
     * fromNative_doesFileExist, or -1 when the file is missing or cannot be opened. A private
     * file's size is the count available() reports on a newly opened stream.
     */
    public static long fromNative_fileGetSize(String fileName, boolean external) {
        long result = -1; // something that is not legit...

        try {

            if (fileName.contains(".smurfmap") ||
                    fileName.contains(".smurfsmap") ||
                    fileName.contains(".dat") ||
                    fileName.contains(".jpg") ||
                    (external == true) ||
                    (fileName.contains(".mkt")) ||
                    fileName.contains(".crmhvr") ||
                    fileName.contains(".mini")) {
                File fileExist = mActivity.getFileStreamPath(fileName);

                if (fileExist != null && fileExist.exists()) {

                    FileInputStream fs = null;

                    try {

                        fs = mActivity.openFileInput(fileName);
                        result = fs.available();

                        fs.close();

                    } catch (Exception e) {
                        Log.e("CC_Android", "Get file size exception: " + e.getMessage());
                    }

                } else {
                    result = -1;
                }
            } else {
                AssetFileDescriptor afd = mActivity.GetExpansionAssetFd(fileName);
                if (afd != null) {

                    int size = -1;
                    // Asset lengths are cast to int, so the result is only meaningful for assets
                    // smaller than 2 GB.
                    size = (int) afd.getLength();
                    if (size == -1) {
                        afd.close();
                        return (-1);
                    }

                    result = size;

                    afd.close();
                    afd = null;
                } else {
                    result = -1;
                }
            }
        } catch (Exception e) {
            Log.e("CC_Android", "fromNative_fileGetSize exception: " + e.getMessage());
            return (-1);
        }

        return (result);
    }

    /**
     * Reads a whole file at a full path into a new array sized from File.length. It returns null
     * when the file is missing or unreadable.
     */
    public static byte[] fromNative_fileReadSimple(String fileName) {
        FileInputStream fs = null;
        byte[] result = null;
        long size = -1;
        File fileLoad = null;
        fileLoad = new File(fileName);
        if (fileLoad != null && fileLoad.exists() && fileLoad.canRead()) {
            size = fileLoad.length();

            result = new byte[(int) size]; // this fails if the array is greater
            // than 2048MB! (INT_MAX)

            try {
                fs = new FileInputStream(fileLoad);
                fs.read(result);
                fs.close();

            } catch (Exception e) {
                Log.e("CC_Android", "IOException: " + e.getMessage());
            }
        }

        return (result);

    }

    /**
     * Returns the full contents of a private file or expansion asset, chosen by the same extension
     * rule as fromNative_doesFileExist. It returns null when the file is missing or an error
     * occurs before the buffer exists.
     */
    public static byte[] fromNative_fileRead(String fileName, boolean external) {
        try {
            FileInputStream fs = null;
            byte[] result = null;
            File fileLoad = null;
            long size = -1;

            if (fileName.contains(".smurfmap") || fileName.contains(".smurfsmap") || fileName.contains(".dat") || fileName.contains(".jpg")
                    || external == true
                    || fileName.contains(".mkt")
                    || fileName.contains(".crmhvr")
                    || fileName.contains(".mini")) {
                fileLoad = mActivity.getFileStreamPath(fileName);
                if (fileLoad != null && fileLoad.exists()) {

                    try {
                        fs = mActivity.openFileInput(fileName);
                        // The buffer is sized from available() on the fresh stream, and the
                        // content is read with a single read call.
                        size = fs.available();
                        result = new byte[(int) size];

                        fs.read(result);

                    } catch (IOException e) {
                        Log.e("CC_Android", "IOException on reading file \"" + fileName + "\": " + e.getMessage());
                    }

                    if (fs != null) {
                        fs.close();
                        fs = null;
                    }
                }
            } else {
                AssetFileDescriptor afd = null;
                InputStream iFileLoad = null;

                try {
                    afd = mActivity.GetExpansionAssetFd(fileName);
                    if (afd != null) {
                        // The buffer is sized from the asset's declared length, cast to int.
                        int length = (int) afd.getLength();
                        iFileLoad = afd.createInputStream();
                        result = new byte[length];
                        iFileLoad.read(result);
                    }

                } catch (IOException e) {
                    Log.e("CC_Android", "IOException on reading file \"" + fileName + "\": " + e.getMessage());
                }
                if (iFileLoad != null) {
                    iFileLoad.close();
                    iFileLoad = null;
                }
                if (afd != null) {
                    afd.close();
                    afd = null;
                }
            }

            return (result);
        } catch (Exception e1) {
            Log.e("CC_Android", "fromNative_fileRead - Exception e1: " + e1.getMessage());
            e1.printStackTrace();
        }
        return null;
    }

    /**
     * Joins fileName onto the external storage root and returns the absolute path; nothing is
     * created on disk.
     */
    public static String fromNative_GetExternalStorageFilePath(String basePath, String fileName) {
        File filePath = new File(Environment.getExternalStorageDirectory(), fileName);

        String fileLocation = filePath.getAbsolutePath();
        Log.w("[SmurfsAndroid]", "Returning file path: " + fileLocation);
        return (fileLocation);
    }

    /**
     * Creates or truncates the file at a full path and writes all of data. The stream is closed in
     * finally even if the write fails. Any exception, including a null array, gives false.
     */
    public static boolean fromNative_SaveFile(String fileLocation, byte[] data) {
        try {
            Log.d("CC_Android", " **** Opening file \"" + fileLocation + "\" to begin writing ... **** ");

            File writeFileToLoc = new File(fileLocation);

            OutputStream output = new FileOutputStream(writeFileToLoc);
            try {
                output.write(data);

                Log.d("CC_Android", "Data written | Length: " + data.length + " (" + (data.length / 1024) + " kbs)");

                Log.d("CC_Android", " **** Closing file \"" + fileLocation + "\" **** ");
            } finally {
                output.close();
            }
            return (true);
        } catch (Exception e) {

            Log.e("CC_Android", e.getMessage());
            e.printStackTrace();
            return (false);
        }
    }

    /**
     * Writes the first amount bytes of data into a private file. With offset 0 the file is
     * truncated first, so a caller writing in chunks must send the chunk at offset 0 before the
     * others. For example, offset 100 with amount 50 fills bytes 100 to 149 and extends the file
     * if it is shorter.
     */
    public static boolean fromNative_fileWrite(String fileName, int offset, int amount, byte[] data) {
        try {
            Log.d("CC_Android", " **** Opening file \"" + fileName + "\" to begin writing ... **** ");
            if (offset != 0) {
                // Opened without truncating, so the contents before and after the chunk stay.
                RandomAccessFile file = new RandomAccessFile(new File(mActivity.getFilesDir(), fileName), "rw");
                file.seek(offset);
                file.write(data, 0, amount);
                file.close();
                return (true);
            }

            FileOutputStream out = mActivity.openFileOutput(fileName, Context.MODE_PRIVATE);

            out.write(data, 0, amount);

            Log.d("CC_Android", "Data written | Length: " + amount + " (" + (amount / 1024) + " kbs)");

            out.close();
            Log.d("CC_Android", " **** Closing file \"" + fileName + "\" **** ");
            return (true);
        } catch (Exception e) {
            Log.e("[FileWrite]", e.getMessage());
            e.printStackTrace();
            return (false);
        }

    }

    /**
     * Returns the bytes of the path the file would have in the app cache directory; the file
     * itself is not created.
     */
    public static byte[] fromNative_getCacheLocation(String fileName) {
        try {
            String result = null;

            result = mActivity.getCacheDir() + "/" + fileName;

            if (result == null) {
                return (new byte[]{0});
            }

            return (result.getBytes());
        } catch (Exception e) {
            Log.e("CC_Android", "CC_Android::fromNative_getCacheLocation ERROR");
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Opens the private file in MODE_APPEND, creating it if needed, and writes the first amount
     * bytes of data. It returns false on any exception.
     */
    public static boolean fromNative_fileAppend(String fileName, int offset, int amount, byte[] data) {
        try {
            FileOutputStream out = mActivity.openFileOutput(fileName, Context.MODE_APPEND);

            if (offset != 0) {
                out.getChannel().position(offset);
            }

            out.write(data, 0, amount);

            out.close();
            return (true);
        } catch (Exception e1) {
            Log.e("CC_Android", "fromnative_fileAppend - Exception e1: " + e1.getMessage());
            e1.printStackTrace();
        }
        return (false);
    }

    /**
     * Deletes a file in the private files directory. It returns false when the file is absent,
     * deletion fails or an exception is thrown.
     */
    public static boolean fromNative_fileDelete(String fileName) {
        try {
            File deleteFile = new File(mActivity.getFilesDir(), fileName);

            if (deleteFile.exists()) {
                if (deleteFile.delete()) {
                    return (true);
                }
            }
        } catch (Exception e) {
            Log.e("CC_Android", "fromNative_fileDelete - Exception e: " + e.getMessage());
            e.printStackTrace();
        }
        return (false);
    }

    /**
     * Returns true whenever the file existed, without checking whether delete succeeded.
     */
    public static boolean fromNative_fileDeleteSimple(String fileName) {
        File deleteFile = new File(fileName);

        if (deleteFile.exists()) {
            deleteFile.delete();
            return (true);
        }
        return (false);
    }

    /**
     * Both names are resolved in the private files directory; a failed rename is only logged and
     * not reported to the caller.
     */
    public static void fromNative_fileRename(String oldFileName, String newFileName) {
        try {
            Log.d("RENAME:" + oldFileName, "TO:" + newFileName);
            File oldFile = new File(mActivity.getFilesDir(), oldFileName);
            File newFile = new File(mActivity.getFilesDir(), newFileName);

            if (oldFile.renameTo(newFile)) {
                Log.d("SUCCESS!", "FILE RENAMED");
            }
        } catch (Exception e) {
            Log.e("CC_Android", "fromNative_fileRename - Exception e: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Dispatches runSystemThread code 12378 with an empty bundle, except on Kindle builds.
     */
    public static void fromNative_CheckGooglePurchases() {
        Log.v("fromNative_CheckGooglePurchases", "On the java side...");
        if (!mActivity.amazonKindle) {
            Bundle data = new Bundle();
            mActivity.runSystemThread(12378, data);
        }

    }

    /**
     * A fixed seed makes every later fromNative_RandomNextInt sequence repeatable.
     */
    public static void fromNative_RandomSetSeed(int seed) {
        randomGen = new Random(seed);
    }

    /**
     * Returns a value from min inclusive to max exclusive; for example, min 3 and max 7 gives 3,
     * 4, 5 or 6. When max equals min, min is returned and the generator is not used. When max is
     * below min, nextInt gets a negative bound and throws IllegalArgumentException.
     */
    public static int fromNative_RandomNextInt(int min, int max) {
        Log.d("RandomTest", "fromNative_RandomGetInt: " + min + " " + max);

        int rnd = 0;

        if (max != min) {
            rnd = randomGen.nextInt(max - min);
            rnd += min;

        } else {
            rnd = min;
        }
        Log.d("RandomTest", "fromNative_RandomGetInt Result: " + rnd);

        return (rnd);
    }

    /**
     * Returns the lowercase hex MD5 of the string's default-charset bytes, 32 characters with each
     * byte padded to two digits; for example, "abc" gives 900150983cd24fb0d6963f7d28e17f72. It
     * returns an empty string if the digest cannot be created.
     */
    public final static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (Exception e) {
            Log.e("CC_Android", "md5 - Exception e: " + e.getMessage());
            e.printStackTrace();
        }
        return "";
    }

    public static boolean fromNative_IsLoggedInToCloud() {
        return mActivity.IsGooglePlaySignedIn();
    }

    /**
     * Returns the ConnectionResult code from GoogleApiAvailability, where 0 (SUCCESS) means the
     * services are usable.
     */
    public static int fromNative_IsGooglePlayServiceAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mActivity);
    }

    public static void fromNative_CloudSaveDeleteSaveGame() {
        mActivity.CloudSaveDeleteSaveGame();
    }

    public static void fromNative_CloudLogIn() {
        mActivity.CloudLogin();
    }

    public static void fromNative_CloudLogOut() {
        mActivity.CloudLogout();
    }

    public static void fromNative_LoadCloudSave() {
        mActivity.loadCloudSave();
    }

    public static void fromNative_UpdateLastCloudSaveDate() {
        mActivity.UpdateLastCloudSaveDate();
    }

    public static void fromNative_PreviewCloudSave() {
        mActivity.previewCloudSave();
    }

    /**
     * The snapshot conflict calls go straight to the activity; the Preview and Resolve pairs
     * choose between the base and the modified copy.
     */
    public static void fromNative_PreviewSnapshotConflictBase() {
        mActivity.previewSnapshotConflictBase();
    }

    public static void fromNative_PreviewSnapshotConflictModified() {
        mActivity.previewSnapshotConflictModified();
    }

    public static void fromNative_ResolveSnapshotConflictUsingBase() {
        mActivity.resolveSnapshotConflictUsingBase();
    }

    public static void fromNative_ResolveSnapshotConflictUsingModified() {
        mActivity.resolveSnapshotConflictUsingModified();
    }

    /**
     * Reads the whole private file and uploads it, but only when signed in; otherwise nothing
     * happens and no error is reported. A missing file is reported as NoLocalData, while read and
     * permission failures are reported as Internal.
     */
    public static void fromNative_SaveToCloud(String filename) {
        if (mActivity.IsGooglePlaySignedIn()) {
            FileInputStream saveFile = null;
            try {
                saveFile = mActivity.openFileInput(filename);
                byte[] buffer = new byte[saveFile.available()];
                saveFile.read(buffer);
                saveFile.close();

                mActivity.saveToCloud(buffer, false);
            } catch (FileNotFoundException e) {
                Log.e("CC_Android", "fromNative_SaveToCloud - Exception e1: " + e.getMessage());
                e.printStackTrace();
                mActivity.CloudSaveError(CloudSave.CloudSaveErrorType.NoLocalData.getValue());
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("CC_Android", "fromNative_SaveToCloud - Exception e1: " + e.getMessage());
                mActivity.CloudSaveError(CloudSave.CloudSaveErrorType.Internal.getValue());
            } catch (SecurityException e) {
                e.printStackTrace();
                Log.e("CC_Android", "fromNative_SaveToCloud - Exception e1: " + e.getMessage());
                mActivity.CloudSaveError(CloudSave.CloudSaveErrorType.Internal.getValue());
            }
        }
    }

    public static void fromNative_SaveToCloudWithData(byte[] save) {
        if (mActivity.IsGooglePlaySignedIn()) {
            mActivity.saveToCloud(save, false);
        }
    }

    /**
     * Any stored timestamp above zero means a cloud save has succeeded before.
     */
    public static boolean fromNative_IsLastSave() {
        long retLongVal = fromNative_CCOptionsGetLong("lastSuccessfulCloudSave", 0);
        if (retLongVal > 0)
            return true;
        else
            return false;
    }

    /**
     * Formats the stored last-save time as two-digit month/day/year with a 24-hour clock in the
     * default zone. When nothing is stored, the value 0 formats as the epoch.
     */
    public static byte[] fromNative_GetLastSaveTime() {
        long retLongVal = fromNative_CCOptionsGetLong("lastSuccessfulCloudSave", 0);
        Calendar mydate = Calendar.getInstance();
        mydate.setTimeInMillis(retLongVal);
        Date installTimeDate = mydate.getTime();
        SimpleDateFormat sdfTimeStamp = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
        String timeStamp = sdfTimeStamp.format(installTimeDate);
        return timeStamp.getBytes();
    }

    /**
     * Returns null when the activity has no account name.
     */
    public static byte[] fromNative_GetAccountName() {
        String retStr = mActivity.GetAccountName();
        if (retStr != null)
            return retStr.getBytes();
        else
            return null;
    }

    /**
     * Formats the snapshot time as four-digit year/month/day with a 24-hour clock in the default
     * zone.
     */
    public static byte[] fromNative_GetCloudSaveSnapshotTimestamp() {
        long retLongVal = mActivity.getCloudSaveSnapshotTimestamp();
        Calendar mydate = Calendar.getInstance();
        mydate.setTimeInMillis(retLongVal);
        Date installTimeDate = mydate.getTime();
        SimpleDateFormat sdfTimeStamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String timeStamp = sdfTimeStamp.format(installTimeDate);
        return timeStamp.getBytes();
    }

    public static byte[] fromNative_GetCloudSaveConflictTimestamp() {
        long retLongVal = mActivity.getCloudSaveConflictTimestamp();
        Calendar mydate = Calendar.getInstance();
        mydate.setTimeInMillis(retLongVal);
        Date installTimeDate = mydate.getTime();
        SimpleDateFormat sdfTimeStamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String timeStamp = sdfTimeStamp.format(installTimeDate);
        return timeStamp.getBytes();
    }

    public static void fromNative_SwrveBeginEvent(String itemType) {
    }

    public static void fromNative_SwrveEventIntProperty(String property, int value) {
    }

    public static void fromNative_SwrveEventLongProperty(String property, long value) {
    }

    /**
     * Only string properties are kept; the map is filled here and read nowhere else in this class.
     */
    public static void fromNative_SwrveEventStringProperty(String property, String value) {
        Log.d("SWRVE_STRING", "SV1 Property=" + property + " Value=" + value);
        swrveEventTempMap.put(property, value);
    }

    public static void fromNative_SwrveSendEventWithName(String value) {
    }

    public static void fromNative_SwrveEndEvent() {
    }

    public static void fromNative_SwrveInApp(String ProductID, int AmountInCents, int EarnSB, boolean FirstTimePurchase) {
    }

    public static void fromNative_SwrveUserUpdate(int numFriendsT, int numFriendsFB, int playerLVL, int socialLVL, int numOwnSmurfs, int numLOTBSmurfs, int numSkillSmurfs, int numQuirkSmurfs, int numMarketSmurfs, int numPremiumSmurfs, boolean fbConnected, boolean fbGiving, boolean fbReceiving, boolean HasReviewed, int lastReviewDay, boolean iMessageCrossPromo) {
    }

    public static void fromNative_SwrveGivenSB(int numSB) {
    }

    /**
     * True on API level 14 and above.
     */
    public static boolean fromNative_IsValidCrossPromoDevice() {
        int sdkVersion = Build.VERSION.SDK_INT;
        Log.d("CrossPromoTest", "sdk: " + sdkVersion);
        return sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * case returns false.
     */
    public static boolean fromNative_IsCrossPromoInstalled() {
        try {
            if (mActivity.getPackageManager().getPackageInfo("com.capcommobile.smurfspuzzle", 0) != null) {
                Log.d("CrossPromoTest", "fromNative_IsCrossPromoInstalled true");
                return true;
            }
        } catch (NameNotFoundException e) {
            Log.d("CrossPromoTest", "fromNative_IsCrossPromoInstalled false 1");
            e.printStackTrace();
            Log.d("CrossPromoTest", e.toString());
            return false;
        }
        Log.d("CrossPromoTest", "fromNative_IsCrossPromoInstalled false 2");
        return false;
    }

    /**
     * getLaunchIntentForPackage returns null when the package has no launch entry, so call this
     * only after fromNative_IsCrossPromoInstalled has returned true.
     */
    public static void fromNative_LaunchCrossPromoGame() {
        Intent launchIntent = mActivity.getPackageManager().getLaunchIntentForPackage("com.capcommobile.smurfspuzzle");
        mActivity.startActivity(launchIntent);
    }

    public static boolean fromNative_IsTwitterLoggedIn() {
        return false;
    }

    public static void fromNative_SendTweet(String username) {
        return;
    }

    public static void fromNative_TwitterLogOut() {
        return;
    }

    public static void fromNative_UpdateWidget(int smurfNumber, String smurfType) {
        return;
    }

    public static int fromNative_GetAndroidDevice() {
        return 2;
    }

    public static int[] fromNative_loadTexture(String fileName, boolean external) {
        return null;
    }

    /**
     * Converts ItemID to four big-endian bytes with ByteBuffer; for example, 5 becomes 00 00 00
     * 05. It encrypts them with AES under the provider's default mode and padding, and overwrites
     * the private file SV2Promo with the result. Exceptions are only printed, so the caller gets
     * no signal of failure.
     */
    public static void fromNative_SetSV2ItemUnlock(int ItemID) {
        try {
            Log.d("SV2Test", "fromNative_SetSV2ItemUnlock");
            byte number[] = ByteBuffer.allocate(4).putInt(ItemID).array();

            byte[] keyStart = SV2EncryptionKey.getBytes();
            Log.d("SV2Test", "Length: " + keyStart.length);
            SecretKeySpec skeyForServer = new SecretKeySpec(keyStart, "AES");
            Cipher cipherClient = Cipher.getInstance("AES");
            cipherClient.init(Cipher.ENCRYPT_MODE, skeyForServer);

            byte[] encryptedNumber = cipherClient.doFinal(number);

            FileOutputStream Outfile = mActivity.openFileOutput("SV2Promo", Context.MODE_WORLD_READABLE);
            Outfile.write(encryptedNumber, 0, encryptedNumber.length);
            Outfile.close();
            Log.d("SV2Test", "fromNative_SetSV2ItemUnlock End");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The keyboard calls forward unchanged to the activity's GL view.
     */
    public static void fromNative_SetKeyboardType(int keyboardType) {
        mActivity.mGLView.SetKeyboardType(keyboardType);
    }

    public static void fromNative_SetKeyboardReturnKeyType(int keyboardReturnID) {
        mActivity.mGLView.SetKeyboardReturnKeyType(keyboardReturnID);
    }

    public static void fromNative_SetKeyboardText(String text) {
        mActivity.mGLView.SetKeyboardText(text);
    }

    public static void fromNative_ShowKeyboard() {
        mActivity.mGLView.ShowKeyboard();
    }

    public static void fromNative_HideKeyboard() {
        mActivity.mGLView.HideKeyboard();
    }

    /**
     * Returns the canvas id that every later SystemFont call takes to refer to this canvas, until
     * fromNative_DestroySystemFontCanvas is called for it.
     */
    public static int fromNative_CreateSystemFontCanvas(int width, int height) {
        return mActivity.mSystemFontHandler.CreateCanvas(width, height);
    }

    public static void fromNative_DestroySystemFontCanvas(int canvasID) {
        mActivity.mSystemFontHandler.DestroyCanvas(canvasID);
    }

    public static void fromNative_SetSystemFontCanvasColors(int canvasID, int innerColor, int outerColor) {
        mActivity.mSystemFontHandler.SetCanvasColors(canvasID, innerColor, outerColor);
    }

    public static void fromNative_SetSystemFontCanvasAlignment(int canvasID, int horizontalAlignment, int verticalAlignment) {
        mActivity.mSystemFontHandler.SetCanvasAlignment(canvasID, horizontalAlignment, verticalAlignment);
    }

    public static void fromNative_SetSystemFontCanvasStyle(int canvasID, String fontName, float fontSize, float outlineWidth) {
        mActivity.mSystemFontHandler.SetCanvasStyle(canvasID, fontName, fontSize, outlineWidth);
    }

    public static void fromNative_SetSystemFontCanvasMetrics(int canvasID, float lineHeight, float dropWidth, float dropHeight) {
        mActivity.mSystemFontHandler.SetCanvasMetrics(canvasID, lineHeight, dropWidth, dropHeight);
    }

    public static void fromNative_SetSystemFontCanvasPosition(int canvasID, float x, float y) {
        mActivity.mSystemFontHandler.SetCanvasPosition(canvasID, x, y);
    }

    public static void fromNative_SetSystemFontCanvasSize(int canvasID, float width, float height) {
        mActivity.mSystemFontHandler.SetCanvasSize(canvasID, width, height);
    }

    /**
     * lengthInBytes and updateCanvasOnly are passed through unchanged for mSystemFontHandler to
     * interpret.
     */
    public static void fromNative_RenderSystemFontCanvasText(int canvasID, String text, int lengthInBytes, int updateCanvasOnly) {
        mActivity.mSystemFontHandler.RenderCanvasText(canvasID, text, lengthInBytes, updateCanvasOnly);
    }

    public static float[] fromNative_QuerySystemFontCanvasTextSize(int canvasID, String text, int lengthInBytes) {
        return mActivity.mSystemFontHandler.QueryCanvasTextSize(canvasID, text, lengthInBytes);
    }

    public static Object fromNative_GetSystemFontBitmap() {
        return mActivity.mSystemFontHandler.GetBitmap();
    }

    /**
     * Confirms fulfilment to the activity using the receipt currently stored on it.
     */
    public static void fromNative_OnProductFulfilled() {
        if (GetActivity() != null) {
            GetActivity().onPurchaseFulfilled(mActivity.amazonReceipt);
        }
    }

    /**
     * The crash-report keys and user fields are forwarded unchanged to CrashlyticsModule.
     */
    public static void fromNative_Crashlytics_SetString(String key, String value) {
        CrashlyticsModule.setString(key, value);
    }

    public static void fromNative_Crashlytics_SetInt(String key, int value) {
        CrashlyticsModule.setInt(key, value);
    }

    public static void fromNative_Crashlytics_SetFloat(String key, float value) {
        CrashlyticsModule.setFloat(key, value);
    }

    public static void fromNative_Crashlytics_SetDouble(String key, double value) {
        CrashlyticsModule.setDouble(key, value);
    }

    public static void fromNative_Crashlytics_SetBool(String key, boolean value) {
        CrashlyticsModule.setBool(key, value);
    }

    public static void fromNative_Crashlytics_SetUserEmail(String value) {
        CrashlyticsModule.setUserEmail(value);
    }

    public static void fromNative_Crashlytics_SetUserName(String value) {
        CrashlyticsModule.setUserName(value);
    }

    public static void fromNative_Crashlytics_SetUserIdentifier(String value) {
        CrashlyticsModule.setUserIdentifier(value);
    }

    /**
     * Event attributes are collected between BeginEvent and EndEvent, so calls must arrive in that
     * order.
     */
    public static void fromNative_Answers_BeginEvent(String eventName) {
        AnswersModule.BeginEvent(eventName);
    }

    /**
     * The primitive is boxed before it is passed to AnswersModule.PutCustomAttribute.
     */
    public static void fromNative_Answers_PutCustomAttribute(String key, int value) {
        AnswersModule.PutCustomAttribute(key, new Integer(value));
    }

    public static void fromNative_Answers_PutCustomAttribute(String key, long value) {
        AnswersModule.PutCustomAttribute(key, new Long(value));
    }

    public static void fromNative_Answers_PutCustomAttribute(String key, String value) {
        AnswersModule.PutCustomAttribute(key, value);
    }

    public static void fromNative_Answers_EndEvent() {
        AnswersModule.EndEvent();
    }

    /**
     * Reports false when no activity is set, like the other guarded ad and survey calls below.
     */
    public static boolean fromNative_CanMakePurchases() {
        if (GetActivity() != null) {
            return GetActivity().canMakePurchases();
        }

        return false;
    }

    public static void fromNative_FyberMediationShowRewardedSurvey() {
        if (GetActivity() != null) {

            GetActivity().showRewardedSurvey();
        }
    }

    public static boolean fromNative_FyberMediationIsRewardedSurveyReady() {
        if (GetActivity() != null) {
            return GetActivity().isRewardedSurveyReady();
        }

        return false;
    }

    public static void fromNative_FyberMediationRequestAndPlayRewardedVideo() {
        Log.d("fromNative_Fyber", "SV1 Fyber requestAndPlayVideo");
        if (GetActivity() != null) {
            GetActivity().requestAndPlayRewardedVideo();
        }
    }

    public static void fromNative_FyberMediationRequestVideoAvailabilityStatus() {
        Log.d("fromNative_Fyber", "SV1 Fyber requestVideoAvailabilityStatus");
        if (GetActivity() != null) {
            GetActivity().requestVideo();
        }
    }

    public static void fromNative_FyberMediationShowOfferWall() {
        if (GetActivity() != null) {
            GetActivity().showOfferWall();
        }
    }

    public static void fromNative_FyberMediationRequestOfferWallReward() {
        if (GetActivity() != null) {
            GetActivity().requestOfferWallReward();
        }
    }

    public static void fromNative_SetTargetedAdsEnabled(boolean enabled) {
        if (GetActivity() != null) {
            GetActivity().setTargetedAdsEnabled(enabled);
        }
    }

    public static boolean fromNative_RequestScreenShotPermission() {
        if (GetActivity() != null) {
            return GetActivity().requestScreenShotPermission();
        }
        return false;
    }

    /**
     * The clipboard is changed on the UI thread, so the log line can run before the clip is set.
     * The clip is given an empty label.
     */
    public static void fromNative_CopyToClipboard(final String text) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("", text);
                clipboard.setPrimaryClip(clip);
            }
        });

        Log.d("Android Amplitude", "fromNative_CopyToClipboard - " + text);
    }

    /**
     * Defaults to true when there is no activity to ask.
     */
    public static boolean fromNative_AreNotificationsEnabled() {
        if (GetActivity() != null) {
            return GetActivity().areNotificationsEnabled();
        }
        return true;
    }

    /**
     * Reads the API key from string resources and connects the Tenjin SDK; BuildType is only
     * logged.
     */
    public static void fromNative_InitTenjin(String BuildType) {
        Log.d("Android Tenjin", "fromNative_InitTenjin - CC_Android " + "Build Type = " + BuildType);
        final String api_Key = mActivity.getResources().getString(R.string.tenjin_api_key);
        TenjinSDK tenjin = TenjinSDK.getInstance(mActivity, api_Key);
        tenjin.connect();
        Log.d("Android Tenjin", "fromNative_InitTenjin - CC_Android");
    }

    /**
     * Parses the JSON shown below and reports one purchase to Tenjin. The price arrives as a
     * string and is parsed to a double. A missing key or malformed JSON raises JSONException,
     * which is caught, and nothing is sent.
     */
    public static void fromNative_sendTenjinEvent(String eventParam) {
        Log.d("Android Tenjin", "fromNative_addEvent - CC_Android " + "---" + eventParam);
        try {
            JSONObject rootObject = null;
            rootObject = new JSONObject(eventParam);
            JSONObject eventObject = rootObject.getJSONObject("Event");
            Log.d("Android Tenjin", "fromNative_addEvent - CC_Android " + "JSONOBJECT---" + eventObject.get("Event-Type"));

            //{"Event":{"Event-Type":"transaction","SkuId":"smurf_pack_3","purchaseData":"purchaseData string","purchaseDataSignature":"purchaseDataSignature string","currencyCode":"USD","quantity":1,"price":"9.99"}}

            String productId = eventObject.getString("SkuId");
            String purchaseData = eventObject.getString("purchaseData");
            String dataSignature = eventObject.getString("purchaseDataSignature");
            String currencyCode = eventObject.getString("currencyCode");
            int quantity = eventObject.getInt("quantity");
            double unitPrice = Double.parseDouble(eventObject.getString("price"));

            final String api_Key = mActivity.getResources().getString(R.string.tenjin_api_key);
            TenjinSDK tenjin = TenjinSDK.getInstance(mActivity, api_Key);
            tenjin.transaction(productId, currencyCode, quantity, unitPrice, purchaseData, dataSignature);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A BuildType of "cheat", matched case-insensitively, selects the development API key; any
     * other value selects the release key and sets is_offline. Both paths use the Android ID as
     * the user id and treat gaps of 5 seconds or more as new sessions.
     */
    public static void fromNative_InitAmplitude(String BuildType) {
        Log.d("Android Amplitude", "fromNative_InitAmplitude - CC_Android " + "Build Type = " + BuildType);
        if(BuildType.equalsIgnoreCase("cheat")) {
            Amplitude.getInstance()
                .initialize(mActivity, mActivity.getResources().getString(R.string.amplitude_smurfsdev_api_key))
                .trackSessionEvents(true)
                .useAdvertisingIdForDeviceId()
                .setUserId(new String(fromNative_GetAndroidID()))
                .setMinTimeBetweenSessionsMillis(5000) // 5 seconds
                .enableForegroundTracking(mActivity.getApplication());
        } else {
            Amplitude.getInstance()
            .initialize(mActivity, mActivity.getResources().getString(R.string.amplitude_api_key))
            .trackSessionEvents(true)
            .useAdvertisingIdForDeviceId()
            .setUserId(new String(fromNative_GetAndroidID()))
            .setMinTimeBetweenSessionsMillis(5000) // 5 seconds
            .enableForegroundTracking(mActivity.getApplication());

            JSONObject userProperties = new JSONObject();
            try {
                // is_offline is 0 when connected and 1 otherwise.
                userProperties.put("is_offline", fromNative_IsConnected() ? 0 : 1);
            } catch (JSONException exception) {
            }
            Amplitude.getInstance().setUserProperties(userProperties);
        }
        Log.d("Android Amplitude", "fromNative_InitAmplitude - CC_Android");
    }

    /**
     * Refreshes the is_offline user property, then logs one Amplitude event. The event name comes
     * from "Event-Type", and the whole Event object, type included, is sent as its properties. For
     * example, {"Event":{"Event-Type":"level_up","level":3}} logs "level_up" with both fields.
     */
    public static void fromNative_addEvent(String eventParam) {
        Log.d("Android Amplitude", "fromNative_addEvent - CC_Android " + "---" + eventParam);
        try {
            // Editing/ Updating user properties. Use any string as the key and any string, boolean, number, or list of these types as the value.
            Identify onlineStatusIdentity = new Identify().set("is_offline", fromNative_IsConnected() ? 0 : 1);
            Amplitude.getInstance().identify(onlineStatusIdentity, true);

            JSONObject rootObject = null;
            rootObject = new JSONObject(eventParam);
            JSONObject eventObject = rootObject.getJSONObject("Event");
            Log.d("Android Amplitude", "fromNative_addEvent - CC_Android " + "JSONOBJECT---" + eventObject.get("Event-Type"));
            Amplitude.getInstance().logEvent(eventObject.get("Event-Type").toString(), eventObject);

        } catch (JSONException e) {
            Log.d("Android Amplitude", "fromNative_addEvent - CC_Android " + "JSONOBJECT EXCEPTION---" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Empty: music completion is handled by the per-player listeners set in fromNative_loadMusic.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    /**
     * Empty: preparation state is tracked by the per-player listener set in fromNative_loadMusic.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {

    }
}
