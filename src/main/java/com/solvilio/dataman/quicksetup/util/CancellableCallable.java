/*
 * A Callable whose cancel flag only records the request. Subclasses and AsyncExecutor read the
 * flag through isCancelled.
 */
package com.solvilio.dataman.quicksetup.util;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CancellableCallable<R> implements Callable<R> {
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    public void cancel() {
        this.cancelled.set(true);
    }

    public boolean isCancelled() {
        return this.cancelled.get();
    }
}
