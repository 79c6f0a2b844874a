/*
 * Splits work between a shared cached thread pool and the main thread. execute moves the task from
 * PENDING to RUNNING and calls onPreExecute, the pool runs doInBackground, and a posted message
 * sets FINISHED and then picks onPostExecute or onCancelled. Each instance can run only once. The
 * pool and handler are static, so all tasks share them.
 */
package com.fennolor.art.studio.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a worker thread and delivers onPreExecute and onPostExecute on the main
 * thread, like the platform's deprecated AsyncTask.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so the result callbacks run on the main thread whichever thread
     * called execute.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public enum TaskState { PENDING, RUNNING, FINISHED }

    private volatile TaskState state = TaskState.PENDING;
    private volatile boolean cancelled;

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        if (state != TaskState.PENDING) {
            throw new IllegalStateException("A task can be executed only once");
        }
        state = TaskState.RUNNING;
        // Runs on the caller's thread before the work is queued, so it is on the main thread only
        // when execute is called there.
        onPreExecute();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Result result = null;
                try {
                    result = doInBackground(params);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                final Result delivered = result;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // Set on the main thread just before the callback, so getStatus stays
                        // RUNNING for the whole background run.
                        state = TaskState.FINISHED;
                        // The flag is read only here, at delivery, so cancelling earlier does not
                        // stop doInBackground.
                        if (cancelled) {
                            onCancelled();
                        } else {
                            onPostExecute(delivered);
                        }
                    }
                });
            }
        });
        return this;
    }

    public final TaskState getStatus() {
        return state;
    }

    /**
     * Marks the task cancelled: the work runs to its end, and onCancelled replaces onPostExecute.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        // True only while running; cancelling a pending or finished task still sets the flag but
        // returns false.
        return state == TaskState.RUNNING;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled() {
    }
}
