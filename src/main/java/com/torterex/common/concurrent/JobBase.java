/*
 * Base for a cancellable job that runs as a Callable. Its manager wraps it in a Future and passes
 * that back through setFuture. After that, cancel and get act on the Future; before it, both only
 * log.
 */
package com.torterex.common.concurrent;

import android.support.annotation.WorkerThread;

import com.torterex.common.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class JobBase implements Callable<Void> {

    private final static String TAG = JobBase.class.getSimpleName();

    private final long mId;

    /**
     * Set even when no Future exists yet, so subclasses can poll it from call. It is volatile
     * because cancel runs on a different thread.
     */
    protected volatile boolean mCancelRequested;
    protected Future<Void> mTask;

    protected JobBase(long id) {
        mId = id;
    }

    public long id() {
        return mId;
    }

    public void cancel() {
        mCancelRequested = true;
        if (null == mTask) {
            Log.i(TAG, "null task, nothing to cancel");
        } else {
            // Passing true interrupts the worker thread if the job is already running.
            mTask.cancel(true);
        }
    }

    @WorkerThread
    public void get(long timeout, TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {
        if (null == mTask) {
            Log.i(TAG, "null task, nothing to get");
        } else {
            mTask.get(timeout, unit);
        }
    }

    void setFuture(Future<Void> future) {
        mTask = future;
    }

}
