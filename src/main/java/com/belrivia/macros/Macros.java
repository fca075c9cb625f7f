/*
 * Holds a shared map from placeholder strings to their current values, filled from app info,
 * device info, the COPPA setting, location and other settings. Callers either look up one value
 * with get or take the whole map from getMap to substitute every placeholder in a URL. Both
 * refresh the random-number entry, and get also refreshes the timestamp, so each lookup can see
 * new values for them.
 */
package com.belrivia.macros;

import android.os.Build;

import com.belrivia.logging.SDKVersion;
import com.belrivia.phone.PhoneManagerImpl;
import com.belrivia.phone.pojos.AppInfo;
import com.belrivia.phone.pojos.DeviceInfo;
import com.belrivia.utils.TimeUtils;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Macros {

    private static Macros instance = null;
    /**
     * ConcurrentHashMap rejects null keys and values, so any setter given a null value throws
     * NullPointerException.
     */
    private ConcurrentHashMap<String, String> macrosMap;

    public static synchronized Macros getInstance() {

        if (instance == null)
            instance = new Macros();

        return instance;
    }

    public Macros() {
            macrosMap = new ConcurrentHashMap<>();
    }

    /**
     * Each call creates a new session ID and resets property and zone to empty, overwriting any
     * value set by setPropertyMacro(String).
     */
    public void setAppInfo(AppInfo appInfo, String appID) {


        macrosMap.put(MacroStrings.SESSION_ID, initSessionID());
        macrosMap.put(MacroStrings.PACKAGE_ID, appInfo.getPackageName());
        macrosMap.put(MacroStrings.APP_NAME, appInfo.getName());
        macrosMap.put(MacroStrings.APP_VERSION, appInfo.getVersion());
        macrosMap.put(MacroStrings.APP_ID, appID);
        macrosMap.put(MacroStrings.SDK_VERSION, SDKVersion.LIBRARY_VERSION);
        macrosMap.put(MacroStrings.SDK_BUILD_VERSION, SDKVersion.LIBRARY_BUILD_VERSION);
        macrosMap.put(MacroStrings.SDK_BUILD_NUM, SDKVersion.LIBRARY_BUILD_VERSION);

        setPropertyMacro();
    }

    /**
     * Generates a unique id to be used with current session
     */
    private String initSessionID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Device values are read once and stored; later device changes show only if this is called
     * again.
     */
    public void setDeviceInfo(DeviceInfo deviceInfo, PhoneManagerImpl phoneManager){


        macrosMap.put(MacroStrings.OS, "Android");
        macrosMap.put(MacroStrings.OS_VERSION, deviceInfo.getOsVersion());
        macrosMap.put(MacroStrings.CONN_TYPE, deviceInfo.getConnectionType());

        macrosMap.put(MacroStrings.CARRIER, deviceInfo.getCarrierName());
        macrosMap.put(MacroStrings.MANU, Build.MANUFACTURER);
        macrosMap.put(MacroStrings.MODEL, deviceInfo.getDeviceModel());


        macrosMap.put(MacroStrings.SCREEN_HEIGHT, String.valueOf(deviceInfo.getScreenHeight()));
        macrosMap.put(MacroStrings.SCREEN_WIDTH, String.valueOf(deviceInfo.getScreenWidth()));
        macrosMap.put(MacroStrings.DEVICE_ID, phoneManager.getDeviceId());
        macrosMap.put(MacroStrings.TRACK_FLAG, String.valueOf(phoneManager.isLimitAdTrackingEnabled()));
        macrosMap.put(MacroStrings.USER_AGENT, phoneManager.getUserAgent());
        macrosMap.put(MacroStrings.LANG, Locale.getDefault().getLanguage());

    }

    /**
     * When isCoppa is true, the device ID is replaced with a fixed constant; otherwise the real ID
     * is read from the phone manager again.
     */
    public void updateDeviceIDMacro(boolean isCoppa, PhoneManagerImpl phoneManager) {

        if (isCoppa) {

            macrosMap.put(MacroStrings.DEVICE_ID, "00000000-0000-0000-0000-000000000000");
            macrosMap.put(MacroStrings.COPPA, "true");
        } else {

            macrosMap.put(MacroStrings.DEVICE_ID, phoneManager.getDeviceId());
            macrosMap.put(MacroStrings.COPPA, "false");
        }

    }

    public void setOMMacro(boolean omAvailable) {

        macrosMap.put(MacroStrings.OM, String.valueOf(omAvailable));
    }

    /**
     * A missing key comes back from get as an empty string, so this returns false until setOMMacro
     * runs; Boolean.valueOf treats anything other than "true", ignoring case, as false.
     */
    public boolean isOMEnabled() {

        String omEnabled = getInstance().get(MacroStrings.OM);

        if (omEnabled != null && !omEnabled.isEmpty())
            return Boolean.valueOf(omEnabled);

        return false;

    }

    public void setPropertyMacro() {
        macrosMap.put(MacroStrings.PROPERTY, "");
        macrosMap.put(MacroStrings.ZONE, "");

    }

    public void setPropertyMacro(String propertyMacro) {
        macrosMap.put(MacroStrings.PROPERTY, propertyMacro);
    }

    /**
     * Returns the live map, not a copy, so callers see later updates, and any change they make
     * goes into the shared state.
     */
    public Map<String, String> getMap() {

        macrosMap.put(MacroStrings.RAND, random());

        return macrosMap;
    } //to iterate

    /**
     * The random and timestamp entries are refreshed only when the requested key exists. An
     * unknown key, or one whose value is null, returns an empty string instead.
     */
    public String get(String key) {

        if (macrosMap.containsKey(key)) {
            macrosMap.put(MacroStrings.RAND, random());
            macrosMap.put(MacroStrings.TIME_STAMP, TimeUtils.getEpochTime());

            if (macrosMap.get(key) != null)
                return macrosMap.get(key);
        }
        return "";
    }

    /**
     * Math.random is in [0, 1), so the result is a non-negative long; for example, 0.5 gives about
     * 4.6 × 10^18.
     */
    public static String random() {
        return String.valueOf((long) (Long.MAX_VALUE * Math.random()));
    }

    public void setLocationMacros(double latitude, double longitude) {

        macrosMap.put(MacroStrings.LAT, Double.toString(latitude));
        macrosMap.put(MacroStrings.LON, Double.toString(longitude));
    }

    /**
     * Non-positive inputs are stored as empty strings; for example, accuracy 12.5 and age 0 store
     * "12.5" and "".
     */
    public void setAdCelLocationMacros(float accuracy, long age) {

        String oAccuracy = "";
        String oAge = "";

        if (accuracy > 0) {
            oAccuracy = Float.toString(accuracy);
        }

        if (age > 0) {
            oAge = Long.toString(age);
        }

        macrosMap.put(MacroStrings.LOC_ACC, oAccuracy);
        macrosMap.put(MacroStrings.LOC_AGE, oAge);

    }

}
