/*
 * Calls a job host supplies: a stop check by job id, finishing a job, and intent handling.
 */
package app.analytics;

import android.app.job.JobParameters;
import android.content.Intent;

public interface JobCallback {
    boolean checkStopped(int jobId);

    void finishJob(JobParameters params, boolean reschedule);

    void handleIntent(Intent intent);
}
