/*
 * Reads device, OS, app, network and clock details from Android system services and returns each
 * one as a String, Long or Boolean for a logging caller. Most getters check Build.VERSION.SDK_INT
 * and call the newer platform API when it exists, falling back to the older one otherwise. The
 * only shared state is the context and the PackageManager taken from it, so the getters can be
 * called in any order. Device type is chosen by testing feature flags in a fixed priority order.
 * Device time is written in ISO-8601 form with an offset, using one of three formatters picked by
 * API level.
 */
package com.utility.dataapieventlogger

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.net.wifi.WifiManager
import android.os.Build
import android.text.format.Formatter
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationManagerCompat
import java.text.SimpleDateFormat
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

class DeviceInfo(private val context: Context) {

    private val packageManager: PackageManager = context.packageManager

    fun getDisplayResolution(): String {
        // On API 30 and above the size comes from the maximum window bounds. On older versions it
        // comes from the default display's metrics, so the two paths may not report the same
        // numbers on the same screen.
        val displayMetrics: IntArray = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowManager =
                context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val windowMetrics = windowManager.maximumWindowMetrics
            val bounds = windowMetrics.bounds
            intArrayOf(bounds.width(), bounds.height())
        } else {
            val windowManager =
                context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = windowManager.defaultDisplay
            val metrics = DisplayMetrics()
            display.getMetrics(metrics)
            intArrayOf(metrics.widthPixels, metrics.heightPixels)
        }
        // For example, bounds of 1080 by 2400 pixels yield "(1080,2400)".
        return "(${displayMetrics[0]},${displayMetrics[1]})"
    }

    fun getDeviceLanguage(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // This reads the system Resources rather than the app's, so it returns the language of
            // the device's first preferred locale.
            Resources.getSystem().configuration.locales.get(0).language
        } else {
            @Suppress("DEPRECATION")
            Resources.getSystem().configuration.locale.language
        }
    }

    fun getDeviceManufacturer(): String {
        // Lowercasing with Locale.ROOT keeps the result independent of the user's default locale.
        return Build.MANUFACTURER.lowercase(Locale.ROOT)
    }

    fun getDeviceModel(): String {
        return Build.MODEL.lowercase(Locale.ROOT)
    }

    fun getOSVersion(): String {
        return Build.VERSION.RELEASE
    }

    fun getOSName(): String {
        return "android"
    }

    fun getCurrentAppVersion(): String {
        val pInfo: PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(
                context.packageName,
                PackageManager.PackageInfoFlags.of(0)
            )
        } else {
            packageManager.getPackageInfo(context.packageName, 0)
        }
        // versionName may be null, and in that case a single space is returned.
        return pInfo.versionName ?: " "
    }

    fun getDeviceType(): String {
        // The first match wins. A foldable that also has a large screen layout is reported as
        // FOLDABLE, and TABLET is tested only after the wearable, TV and automotive features have
        // been ruled out.
        return when {
            isFoldable() -> DeviceType.FOLDABLE.toString()
            isWearable() -> DeviceType.WEARABLE.toString()
            isTV() -> DeviceType.TV.toString()
            isAutomotive() -> DeviceType.AUTOMOTIVE.toString()
            isTablet() -> DeviceType.TABLET.toString()
            else -> DeviceType.PHONE.toString()
        }
    }

    fun getLocalDeviceIpAddress(): String {
        val wm = context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager
        return Formatter.formatIpAddress(wm.connectionInfo.ipAddress)
    }

    fun isPushNotificationEnabled(): Boolean {
        val notificationManager = NotificationManagerCompat.from(context)
        if (!notificationManager.areNotificationsEnabled()) {
            return false
        }

        // From API 26, any channel with IMPORTANCE_NONE makes the result false. An app with no
        // channels still counts as enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channels = notificationManager.notificationChannels
            return channels.firstOrNull { channel ->
                channel.importance == NotificationManager.IMPORTANCE_NONE
            } == null
        }
        return true
    }

    fun getCurrentDeviceTime(): String {

        // API 26 and above use java.time, API 24–25 use SimpleDateFormat's XXX offset pattern, and
        // anything older appends a hand-built offset.
        val currentTime: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getCurrentTimeApi26AndAbove()
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getCurrentTimeBelowApi26()
        } else {
            getCurrentTimeBelow24()
        }

        return currentTime
    }

    fun getLocalUTCTime(): String {
        // The literal 'Z' is correct only because the next line sets the formatter's zone to UTC.
        val utcDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)
        utcDate.timeZone = TimeZone.getTimeZone("UTC")
        return utcDate.format(Date())
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun getCurrentTimeApi26AndAbove(): String {
        val currentTime = ZonedDateTime.now()
            .format(
                DateTimeFormatter.ofPattern(
                    "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                    Locale.ENGLISH
                )
            )
        return currentTime
    }

    private fun getCurrentTimeBelowApi26(): String {
        val date = Date()
        val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ENGLISH)
        isoFormat.timeZone = TimeZone.getDefault()
        return isoFormat.format(date)
    }

    fun getCurrentTimeBelow24(): String {
        val date = Date()
        val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH)
        isoFormat.timeZone = TimeZone.getDefault()

        val timeZone = TimeZone.getDefault()
        // getOffset is given the current instant, so any daylight-saving shift is included in the
        // result.
        val offset = timeZone.getOffset(date.time)
        // Integer division truncates toward zero. For example, an offset of -12600000 ms gives
        // hours -3 and minutes -30, and the abs calls and sign turn that into "-03:30".
        val hours = offset / (60 * 60 * 1000)
        val minutes = (offset % (60 * 60 * 1000)) / (60 * 1000)

        val signStr = if (offset >= 0) "+" else "-"
        val offsetString = String.format(
            Locale.US,
            "%s%02d:%02d",
            signStr,
            abs(hours),
            abs(minutes)
        )

        return isoFormat.format(date) + offsetString
    }


    fun getDeviceMemory(): Long {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        // totalMem is the total memory reported to the kernel, in bytes.
        return memoryInfo.totalMem
    }

    private fun isFoldable(): Boolean {
        // Matches any system feature whose name contains this substring. Features with a null
        // name, such as OpenGL ES version entries, are skipped by the null-safe check.
        return packageManager.systemAvailableFeatures.any { it.name?.contains("android.hardware.type.foldable") == true }
    }

    private fun isTablet(): Boolean {
        // After masking, both SCREENLAYOUT_SIZE_LARGE and SCREENLAYOUT_SIZE_XLARGE pass this
        // check, so either counts as a tablet.
        return (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    private fun isWearable(): Boolean {
        return packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH)
    }

    private fun isTV(): Boolean {
        // A device that declares only the leanback feature is also treated as a TV.
        return packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION) ||
                packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    private fun isAutomotive(): Boolean {
        return packageManager.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)
    }
}
