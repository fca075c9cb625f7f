/*
 * Checks Android runtime permissions and, when one is missing, asks the system for it under a
 * caller-chosen request code, so the activity's result callback can tell the requests apart.
 */
package com.cyreria;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class RuntimePermissionsHelper {
    public static final String TAG = "PERMISSIONS";
    /**
     * Each constant is passed through as the request code and comes back in the activity's result
     * callback.
     */
    public static final int PERMISSIONS_REQUEST_CODE_DEVICE_ID    = 5821;
    public static final int PERMISSIONS_REQUEST_CODE_SCREEN_SHOT  = 5822;
    public static final int PERMISSIONS_REQUEST_CODE_OBB_WRITE    = 5823;
    public static final int PERMISSIONS_REQUEST_CODE_OBB_READ     = 5824;
    public static final int PERMISSIONS_REQUEST_POST_NOTIFICTIONS = 5825;

    public static boolean IsPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true only if already granted. False means a request was started and its outcome
     * arrives later through the callback.
     */
    public static boolean CheckAndRequestPermission(Activity activity, String permission, int permissionRequestCode ) {
        boolean res = false;
        if (IsPermissionGranted(activity,permission)) {
            res = true;
        } else {
            // Permission not yet granted. Use requestPermissions().
            // The callback method gets the result of the request.

            ActivityCompat.requestPermissions(activity, new String[]{ permission }, permissionRequestCode);
        }
        return res;
    }
}
