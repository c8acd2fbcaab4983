/*
 * Keeps a static, unsynchronized list of live activities so they can be closed together.
 * Activities register and unregister themselves through the add and remove calls. finishAll
 * finishes every tracked activity except ones whose toString contains "RegisterLoginActivity",
 * then empties the list.
 */
package com.telratra.medicalrecords.common.manager;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityManager {

    private static List<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {

        LogManager.d("ActivityManager", " addActivity : " + activity.toString());
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        LogManager.d("ActivityManager", " removeActivity : " + activity.toString());
        activities.remove(activity);
    }

    /**
     * Finishes every tracked activity except RegisterLoginActivity and clears the list.
     */
    public static void finishAll(Activity activity) {

        // The loop runs over a copy, so it stays valid even if the activities list is changed
        // while activities are being finished.
        List<Activity> tmpList = new ArrayList<>();
        tmpList.addAll(activities);
        for (Activity at : tmpList) {
            if (at.toString().contains("RegisterLoginActivity")) {
            } else {
                at.finish();
            }

        }

        tmpList.clear();
        // The list is emptied even of the skipped login activity, so that activity is no longer
        // tracked afterwards.
        activities.clear();
    }

    public static int size() {
        LogManager.d("ActivityManager", " size : " + activities.size());
        return activities.size();
    }
}
