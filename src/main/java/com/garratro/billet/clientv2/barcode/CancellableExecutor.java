/*
 * Forwards runnables to a delegate executor until shutdown; after that nothing new is accepted and
 * queued work is skipped, and shutdown cannot be undone.
 */
package com.garratro.billet.clientv2.barcode;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class CancellableExecutor implements Executor {

    private final AtomicBoolean shutdownFlag = new AtomicBoolean();
    private final Executor delegate;

    public CancellableExecutor(@NonNull Executor delegate) {
        this.delegate = delegate;
    }

    /**
     * Checked again when the delegate runs the task, so work queued before shutdown but run after
     * it is dropped.
     */
    private void runIfActive(@NonNull Runnable runnable) {
        if (shutdownFlag.get()) {
            return;
        }
        runnable.run();
    }

    @Override
    public void execute(@NonNull Runnable runnable) {
        if (shutdownFlag.get()) {
            return;
        }
        delegate.execute(() -> runIfActive(runnable));
    }

    public void shutdown() {
        shutdownFlag.set(true);
    }
}
