/*
 * A job that reports progress through a listener while run works out its result. Its cancel flag
 * only records the request, and AsyncExecutor checks it before each progress or result post.
 */
package com.solvilio.dataman.quicksetup.util;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CancellableTask<P, R> {
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    public interface ProgressListener<P> {
        void onProgress(P progress);
    }

    public abstract R run(ProgressListener<P> listener) throws IOException;

    public void cancel() {
        this.cancelled.set(true);
    }

    public boolean isCancelled() {
        return this.cancelled.get();
    }
}
