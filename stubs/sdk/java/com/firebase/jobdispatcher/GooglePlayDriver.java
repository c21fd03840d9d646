/*
 * Stands in for com.firebase.jobdispatcher.GooglePlayDriver (Firebase JobDispatcher, not served):
 * with no scheduler behind it, a scheduled job runs at once by starting its JobService.
 */
package com.firebase.jobdispatcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class GooglePlayDriver implements Driver {
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    @Override
    public int schedule(Job job) {
        Intent intent = new Intent(JobService.ACTION_EXECUTE);
        intent.setComponent(new ComponentName(context, job.getService()));
        intent.putExtra(JobService.EXTRA_TAG, job.getTag());
        if (context.startService(intent) == null)
            return FirebaseJobDispatcher.SCHEDULE_RESULT_BAD_SERVICE;
        return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
    }
}
