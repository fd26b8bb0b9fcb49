/*
 * Runs a native model over a list of prompts through a library that is loaded once, when the class
 * initializes. A Job owns one native handle. run() marks the job busy, encodes the prompts as
 * UTF-8, calls the native turn, builds an Answer from the returned bytes and a four-slot metadata
 * array, and then zeroes its byte copies and frees the handle. Because finish() closes the job,
 * each Job serves at most one run. close() called from another thread during a run only cancels
 * it, and the running thread frees the handle when it finishes.
 */
package si.belnedex.aero;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

final class PhoneEngine {
    /**
     * The load is attempted during class initialization, and a linkage or security failure leaves
     * the flag false instead of propagating, so callers check available() or catch the exception
     * from Job.
     */
    private static final boolean AVAILABLE = load();
    private PhoneEngine() {}
    private static boolean load() {
        try {
            System.loadLibrary("aero_phone");
            return true;
        } catch (LinkageError | SecurityException ignored) {
            return false;
        }
    }
    static boolean available() { return AVAILABLE; }
    private static native long newJob();
    private static native void cancelJob(long handle);
    private static native void freeJob(long handle);
    private static native byte[] runNative(
            long handle,
            String modelPath,
            byte[][] localPrompts,
            int requestedMax,
            int keptPairs,
            int[] metadata);

    record Answer(
            String text,
            int promptTokens,
            int generatedTokens,
            int omittedPairs,
            boolean reachedLimit) {}

    static final class Job implements AutoCloseable {
        // Native job handle; zero once the job has been freed.
        private long handle;
        // True while a native turn is in progress; close() then only cancels it.
        private boolean running;

        Job() {
            // newJob is only called when the library loaded, and a zero handle is treated as a
            // failed creation.
            if (!AVAILABLE || (handle = newJob()) == 0L) {
                throw new IllegalStateException("engine");
            }
        }

        /**
         * Only begin, finish, cancel and close take the lock, and run does not, so another thread
         * can cancel while the native call is in progress.
         */
        synchronized void cancel() {
            if (handle != 0L) cancelJob(handle);
        }

        private synchronized long begin() {
            // This rejects a second concurrent run and any run after close; since finish() closes
            // the job, a second run on the same Job always fails here.
            if (running || handle == 0L) throw new IllegalStateException("cancelled");
            running = true;
            return handle;
        }

        Answer run(File model, List<String> prompts, int maximumTokens, int keptPairs) {
            final long value = begin();
            final byte[][] nativePrompts = new byte[prompts.size()][];
            byte[] encodedAnswer = null;
            try {
                for (int index = 0; index < nativePrompts.length; index++) {
                    nativePrompts[index] = prompts.get(index)
                        .getBytes(StandardCharsets.UTF_8);
                }
                // The native call fills the four slots: prompt tokens, generated tokens, omitted
                // pairs, and 1 when the token limit was reached.
                final int[] metadata = new int[4];
                encodedAnswer = runNative(
                    value,
                    model.getAbsolutePath(),
                    nativePrompts,
                    maximumTokens,
                    keptPairs,
                    metadata);
                String text = new String(encodedAnswer, StandardCharsets.UTF_8);
                return new Answer(
                    text,
                    metadata[0],
                    metadata[1],
                    metadata[2],
                    metadata[3] == 1);
            } finally {
                // Entries are null when UTF-8 encoding stopped part way, so they are skipped; the
                // encoded copies are zeroed whether the native call succeeded or threw.
                for (byte[] prompt : nativePrompts) {
                    if (prompt != null) Arrays.fill(prompt, (byte) 0);
                }
                if (encodedAnswer != null) Arrays.fill(encodedAnswer, (byte) 0);
                // finish() runs even when runNative throws, so the handle is freed on every exit
                // path.
                finish();
            }
        }

        private synchronized void finish() {
            running = false;
            close();
        }

        @Override public synchronized void close() {
            if (running) {
                // The turn owner must receive and clear its private copies
                // before freeing the native job.
                cancel();
                return;
            }
            // Setting handle to zero makes later close, cancel and begin calls no-ops or
            // rejections instead of touching a freed job.
            if (handle != 0L) {
                freeJob(handle);
                handle = 0L;
            }
        }
    }
}
