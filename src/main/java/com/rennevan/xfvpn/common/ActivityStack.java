/*
 * Keeps a process-wide static list of activities in the order they were added. Callers can look up
 * the newest one, finish one by class name, finish everything above a named class, or finish the
 * whole stack. The list is created on the first addActivity and set back to null by
 * finishActivity(int), so each reader treats null as empty. Finishing by name only calls finish();
 * an entry leaves the list through removeActivity(Activity).
 */
package com.rennevan.xfvpn.common;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityStack {

    private static final String TAG = "ActivityStack";
    private static List<Activity> mActivities = null;

    public static int getActivityCount() {
        return (mActivities != null ? mActivities.size() : 0);
    }

    public static Activity getLastActivity() {
        return (mActivities != null && mActivities.size() > 0) ? mActivities.get(mActivities.size() - 1) : null;
    }

    public static Activity getActivity(int index) {
        return (mActivities != null && mActivities.size() > index) ? mActivities.get(index) : null;
    }

    public static void addActivity(Activity activity) {
        if (mActivities == null) {
            mActivities = new ArrayList<Activity>();
        }
        mActivities.add(activity);
        LogUtil.d(TAG + "->addActivity->" + activity.getClass().getName());
    }

    public static void removeActivity(String className) {
        if (mActivities != null) {
            final int len = mActivities.size();
            // Scans from the newest entry, so when several activities share a class only the most
            // recent one is finished. The class-name match ignores case.
            for (int i = (len - 1); i >= 0; i--) {
                if (mActivities.get(i).getClass().getName().equalsIgnoreCase(className)) {
                    LogUtil.d(TAG + "->removeActivity->" + mActivities.get(i).getClass().getName());
                    mActivities.get(i).finish();
                    break;
                }
            }
        }
    }

    public static void removeEndActivity(String className) {
        if (mActivities != null) {
            int len = (mActivities.size() - 1);
            if (len > 0) {
                // Starts one below the newest entry, so the top activity stays open, and finishes
                // each older entry until the named class, which is kept. With [A, B, C, D] and
                // name B, C is finished, the loop stops at B, and A, B and D stay open.
                for (int i = len - 1; i >= 0; i--) {
                    if (mActivities.get(i).getClass().getName().equalsIgnoreCase(className)) {
                        break;
                    }
                    LogUtil.d(TAG + "->removeActivity->" + mActivities.get(i).getClass().getName());
                    mActivities.get(i).finish();
                }
            }
        }
    }

    public static List<Activity> getActivitys() {
        return mActivities;
    }

    public static void removeActivity(Activity activity) {
        if (mActivities != null) {
            mActivities.remove(activity);
            LogUtil.d(TAG + "->removeActivity->" + activity.getClass().getName());
        }
    }

    public static void finishActivity() {
        if (mActivities != null) {
            finishActivity(mActivities.size() - 1);
        }
    }

    public static void finishActivity(int endIndex) {
        if (mActivities != null) {
            for (int i = endIndex; i >= 0; i--) {
                LogUtil.d(TAG + "->removeActivity->" + mActivities.get(i).getClass().getName());
                mActivities.get(i).finish();
            }
            // Entries above endIndex are not finished, but the whole list is dropped, so they are
            // no longer tracked.
            mActivities = null;
        }
    }
}
