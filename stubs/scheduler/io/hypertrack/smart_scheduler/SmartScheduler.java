/*
 * Stand-in for io.hypertrack.smart_scheduler, which no package registry serves. Written from the
 * app's calls only: each added job's callback runs on the main thread once every period, until the
 * application that added it is replaced.
 */
package io.hypertrack.smart_scheduler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

public class SmartScheduler {

    public interface JobScheduledCallback {
        void onJobScheduled(Context context, Job job);
    }

    private static SmartScheduler instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SparseArray<Job> jobs = new SparseArray<>();

    private SmartScheduler(Context context) {
        this.context = context;
    }

    /** One scheduler per application: a new application (a new process) starts with no jobs. */
    public static synchronized SmartScheduler getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new SmartScheduler(appContext);
        }
        return instance;
    }

    public boolean contains(int jobId) {
        return jobs.get(jobId) != null;
    }

    /** Returns false when a job with the same id is already scheduled. */
    public boolean addJob(final Job job) {
        if (contains(job.getJobId())) {
            return false;
        }
        jobs.put(job.getJobId(), job);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                job.getCallback().onJobScheduled(context, job);
                handler.postDelayed(this, job.getPeriodMillis());
            }
        }, job.getIntervalMillis());
        return true;
    }
}
