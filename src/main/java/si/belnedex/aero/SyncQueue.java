/*
 * Coalesces requests: submit keeps only the newest id, and one drain loop runs the work once per
 * taken id and reports it with any exception.
 */
package si.belnedex.aero;

import java.util.concurrent.Executor;

final class SyncQueue {
    interface Work { void run() throws Exception; }
    interface Completed { void done(String requestId, Exception error); }

    private final Executor executor;
    private final Work work;
    private final Completed completed;
    private String queued;
    private boolean running;

    SyncQueue(Executor executor, Work work, Completed completed) {
        this.executor = executor;
        this.work = work;
        this.completed = completed;
    }

    // Only the latest submitted request id is kept; one drain loop runs at a time.
    synchronized void submit(String requestId) {
        // If A runs while B then C arrive, work runs once more, reported as C; B is never
        // reported.
        queued = requestId;
        if (running) return;
        running = true;
        executor.execute(this::drain);
    }

    private void drain() {
        while (true) {
            String requestId;
            synchronized (this) {
                if (queued == null) {
                    // Cleared under the lock submit checks, so a late submit starts a new drain
                    // instead of being lost.
                    running = false;
                    return;
                }
                requestId = queued;
                queued = null;
            }
            Exception error = null;
            try {
                work.run();
            } catch (Exception caught) {
                error = caught;
            }
            completed.done(requestId, error);
        }
    }
}
