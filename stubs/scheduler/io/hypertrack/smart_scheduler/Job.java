/*
 * Stand-in for io.hypertrack.smart_scheduler's Job (see SmartScheduler): the settings the app
 * gives, of which the scheduler uses the interval (first run) and the period (every later run).
 * The job type, tag and required network type are taken and not acted on.
 */
package io.hypertrack.smart_scheduler;

public class Job {
    private final int jobId;
    private final SmartScheduler.JobScheduledCallback callback;
    private final long intervalMillis;
    private final long periodMillis;

    private Job(Builder builder) {
        jobId = builder.jobId;
        callback = builder.callback;
        intervalMillis = builder.intervalMillis;
        periodMillis = builder.periodMillis;
    }

    public int getJobId() {
        return jobId;
    }

    SmartScheduler.JobScheduledCallback getCallback() {
        return callback;
    }

    long getIntervalMillis() {
        return intervalMillis;
    }

    long getPeriodMillis() {
        return periodMillis;
    }

    public static class Builder {
        private final int jobId;
        private final SmartScheduler.JobScheduledCallback callback;
        private long intervalMillis;
        private long periodMillis;

        public Builder(int jobId, SmartScheduler.JobScheduledCallback callback, int jobType, String tag) {
            this.jobId = jobId;
            this.callback = callback;
        }

        public Builder setRequiredNetworkType(int networkType) {
            return this;
        }

        public Builder setIntervalMillis(long intervalMillis) {
            this.intervalMillis = intervalMillis;
            return this;
        }

        public Builder setPeriodic(long periodMillis) {
            this.periodMillis = periodMillis;
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
