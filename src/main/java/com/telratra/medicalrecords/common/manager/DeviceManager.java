/*
 * Static helpers that read device facts: a px-to-dp conversion for layout, plus maps of Build
 * fields and of the app version for crash reports. The map methods log and skip whatever they
 * cannot read instead of throwing, so a report always gets everything that was collected.
 */
package com.telratra.medicalrecords.common.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Device facts for layout and for the crash log.
 */
public class DeviceManager {

    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest value. For example, 75 px at
        // density 2.0 gives 37.5 + 0.5 = 38 dp.
        return (int) (pxValue / scale + 0.5f);
    }

    /** The public fields of android.os.Build, by name. */
    public static HashMap<String, String> getDeviceInfo() {
        HashMap<String, String> info = new HashMap<>();
        // getFields returns only public fields, and Build's are static, so get(null) reads them.
        // String.valueOf turns a null value into "null".
        for (Field field : Build.class.getFields()) {
            try {
                info.put(field.getName(), String.valueOf(field.get(null)));
            } catch (Exception e) {
                Log.e("DeviceManager", "an error occured when collect crash info", e);
            }
        }
        return info;
    }

    public static Map<String, String> getPackageInfo(Context context) {
        Map<String, String> info = new HashMap<>();
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            // versionName can be null, so it is stored as the text "null" to keep the map
            // printable.
            info.put("versionName", pi.versionName == null ? "null" : pi.versionName);
            info.put("versionCode", String.valueOf(pi.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("DeviceManager", "an error occured when collect package info", e);
        }
        return info;
    }
}
