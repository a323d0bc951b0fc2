/*
 * Runs jobs on an executor that is held only weakly, and tracks them by id so they can be
 * cancelled. Once that executor has been collected, enqueueJob drops jobs and release does
 * nothing. A job enters the map before it starts. It leaves through the FutureTask's done hook or
 * through cancelJob.
 */
package com.torterex.common.concurrent;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

public class JobManager<T extends JobBase> {

    private Map<Long, T> mJobs = new ConcurrentHashMap<>();

    protected final WeakReference<ExecutorService> mExecutorRef;

    public JobManager(ExecutorService executor) {
        mExecutorRef = new WeakReference<>(executor);
    }

    public void release() {
        ExecutorService executor = mExecutorRef.get();
        if (null != executor) {
            executor.shutdownNow();
        }
    }

    public void enqueueJob(T job) {
        ExecutorService executor = mExecutorRef.get();
        if (null != executor) {
            // An existing id is overwritten, and the older job keeps running but can no longer be
            // reached by cancelJob.
            mJobs.put(job.id(), job);
            FutureTask<Void> future = new FutureTask<Void>(job) {
                @Override
                protected void done() {
                    // Finished, failed or cancelled: the job leaves the map, unless its id was reused.
                    mJobs.values().remove(job);
                }
            };
            executor.execute(future);
            job.setFuture(future);
        }
    }

    public T cancelJob(long id) {
        T job = mJobs.remove(id);
        if (null != job) {
            job.cancel();
        }
        return job;
    }

    public void cancelAll() {
        // Unlike cancelJob, this leaves entries in the map; each one is removed later by its own
        // done hook.
        JobBase[] jobs = mJobs.values().toArray(new JobBase[0]);
        for (JobBase job : jobs) {
            job.cancel();
        }
    }
}
