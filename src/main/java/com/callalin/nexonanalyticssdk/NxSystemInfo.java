/*
 * Gathers application and device facts for the log headers. initialize keeps the application
 * context and reads the package's version name and code once. The fill methods copy those values,
 * along with the app name, device and OS, into the given map and return that same map.
 * getAppLocale and fillAppInfo use the kept context, so they need initialize to run first; the
 * static helpers take a context of their own.
 */
package com.callalin.nexonanalyticssdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.util.Locale;
import java.util.Map;

/**
 * Application and device facts for the log headers, read once by initialize.
 */
class NxSystemInfo {
    private static final NxSystemInfo instance = new NxSystemInfo();

    private Context context;
    private String versionName;
    private long versionCode;

    static NxSystemInfo getInstance() {
        return instance;
    }

    void initialize(Context context) {
        // The application context lives as long as the process, so holding it here keeps no
        // shorter-lived context alive.
        this.context = context.getApplicationContext();
        PackageInfo packageInfo = getPackageInfo(context);
        // When the package can't be read, the error is logged and the version fields keep their
        // earlier values: null and 0 before any successful read.
        if (packageInfo != null) {
            versionName = packageInfo.versionName;
            versionCode = packageInfo.getLongVersionCode();
        }
    }

    Context getContext() {
        return context;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            NxLogcat.e("getPackageInfo : " + e.getMessage());
            return null;
        }
    }

    static String getApplicationName(Context context) {
        // loadLabel returns a CharSequence, which String.valueOf turns into plain text.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    static String getAppVersionName(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        return packageInfo == null ? null : packageInfo.versionName;
    }

    Map<String, Object> fillAppInfo(Map<String, Object> log) {
        log.put("app_name", getApplicationName(context));
        log.put("app_version", versionName);
        log.put("app_versioncode", versionCode);
        return log;
    }

    Map<String, Object> fillDeviceInfo(Map<String, Object> log) {
        log.put("device_name", getDeviceName());
        log.put("os_name", getOsName());
        return log;
    }

    String getCountryName() {
        // This comes from the JVM's default locale, which can differ from the app's configured
        // locale that getAppLocale reads.
        return Locale.getDefault().getCountry();
    }

    String getAppLocale() {
        // The first locale of the app's configuration, printed in Locale's form, such as "en_US".
        return context.getResources().getConfiguration().getLocales().get(0).toString();
    }

    String getDeviceName() {
        // Manufacturer and model joined by one space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    String getOsName() {
        return "Android " + Build.VERSION.RELEASE;
    }

    long getVersionCode() {
        return versionCode;
    }

    String getVersionName() {
        return versionName;
    }
}
