/*
 * Stands in for com.firebase.jobdispatcher.Driver (Firebase JobDispatcher, not served by any
 * registry): what FirebaseJobDispatcher hands its jobs to.
 */
package com.firebase.jobdispatcher;

public interface Driver {
    /** Returns FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS or an error result. */
    int schedule(Job job);
}
