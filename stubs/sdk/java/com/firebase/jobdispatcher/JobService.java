/*
 * Stands in for com.firebase.jobdispatcher.JobService (Firebase JobDispatcher, not served): a
 * Service that runs the job it is started with. onStartJob returning false means the job is done and
 * the service stops; a job still running when the service is destroyed gets onStopJob.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {
    static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    static final String EXTRA_TAG = "tag";

    private JobParameters running;

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !ACTION_EXECUTE.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        JobParameters job = new Job(getClass().getName(), intent.getStringExtra(EXTRA_TAG));
        if (onStartJob(job))
            running = job;
        else
            stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (running != null)
            onStopJob(running);
        running = null;
        super.onDestroy();
    }
}
