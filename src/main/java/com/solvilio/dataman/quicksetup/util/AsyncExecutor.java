/*
 * Runs cancellable jobs one at a time on a single background thread and posts their progress,
 * result or error to the main thread. runCallable and runTask share the same queue, so each job
 * waits for every job queued before it. Each post is skipped once the job reports itself
 * cancelled. The executor itself never interrupts a running job.
 */
package com.solvilio.dataman.quicksetup.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AsyncExecutor {
    /**
     * A single worker thread per instance, so jobs queued on it never overlap.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface Callback<P, R>  {
        void onProgress(P progress);
        void onResult(R result);
        void onError(Exception error);
    }

    public <R> void runCallable(CancellableCallable<R> call, Callback<Void, R> callback) {
        this.executor.execute(() -> {
            try {
                final R result = call.call();
                // Cancellation is checked after call() returns, so a job cancelled mid-run still
                // finishes, but its result is dropped.
                if (!call.isCancelled()) {
                    this.mainHandler.post(() -> callback.onResult(result));
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!call.isCancelled()) {
                    this.mainHandler.post(() -> callback.onError(e));
                }
            }
        });
    }

    public <P, R> void runTask(CancellableTask<P, R> call, Callback<P, R> callback) {
        this.executor.execute(() -> {
            try {
                // Each progress update checks cancellation too, so updates stop reaching the
                // callback once cancel is called.
                final R result = call.run(progress -> {
                    if (!call.isCancelled()) {
                        this.mainHandler.post(() -> callback.onProgress(progress));
                    }
                });
                if (!call.isCancelled()) {
                    this.mainHandler.post(() -> callback.onResult(result));
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!call.isCancelled()) {
                    this.mainHandler.post(() -> callback.onError(e));
                }
            }
        });
    }

    /**
     * Simplified where onProgress() not implemented.
     */
    public static abstract class SimpleCallback<R> implements Callback<Void, R> {
        @Override
        public void onProgress(Void nothing) {

        }
    }
}
