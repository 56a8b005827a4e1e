/*
 * Supplies the threads for an executor. The atomic counter keeps names distinct even when threads
 * are created concurrently.
 */
package app.transfer;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

// Names the transfer threads KuaiMediaTransfer-1, -2, ... and makes them daemons.
public final class NamedThreadFactory implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger();

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "KuaiMediaTransfer-" + count.incrementAndGet());
        // Daemon threads do not keep the process alive on their own.
        thread.setDaemon(true);
        return thread;
    }
}
