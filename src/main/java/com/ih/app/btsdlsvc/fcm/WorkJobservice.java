/*
 * A JobService that does no work: onStartJob returns false, so nothing stays running, and
 * onStopJob returns false, so no retry is requested.
 */
package com.ih.app.btsdlsvc.fcm;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class WorkJobservice extends JobService {



    @Override
    public boolean onStartJob(JobParameters job) {

        return false;
    }
    @Override
    public boolean onStopJob(JobParameters job) {

        return false;
    }
}
