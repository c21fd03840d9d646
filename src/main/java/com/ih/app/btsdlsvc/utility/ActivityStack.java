/*
 * Logs the device's running tasks for debugging. The package-level method asks ActivityManager for
 * up to 100 tasks, logs their count after the caller's message, then logs the class name of each
 * task's top activity.
 */
package com.ih.app.btsdlsvc.utility;

import android.app.ActivityManager;
import android.content.Context;

import com.ih.app.btsdlsvc.Application;
import com.ih.app.btsdlsvc.util.LogDebug;

import java.util.List;

public class ActivityStack {
    private static final String TAG = "ActivityStack";

    public static void printActivityStack(final String message) {
    }

    static void _printActivityStack(String message) {
        ActivityManager activityManager = (ActivityManager) Application.instance().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(100);

        LogDebug.logd(TAG, message + " / taskList: " + taskList.size());

        for (ActivityManager.RunningTaskInfo taskInfo : taskList) {
            LogDebug.logd(TAG, "activity: " + taskInfo.topActivity.getClassName());
        }
    }

}
