/*
 * Captures microphone audio at 16 kHz, mono, 16-bit PCM, and returns it as little-endian bytes.
 * record() fills a fixed buffer in small non-blocking reads. It stops when the stop supplier
 * returns true, when the buffer is full, or after 15 seconds. The started callback runs only after
 * recording is confirmed. Both the capture buffer and the read buffer are zeroed on exit; the
 * caller receives a separate trimmed copy.
 */
package si.belnedex.aero;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.IOException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

final class PhoneMic {
    private PhoneMic() {}
    static byte[] record(
            Context context,
            BooleanSupplier stop,
            Runnable started) throws IOException, InterruptedException {
        final int sampleRate = 16_000;
        // 30 × 16,000 = 480,000 samples, or 960,000 bytes, which is 30 seconds of audio, so the
        // 15-second deadline below normally ends capture first.
        final int maximumSamples = 30 * sampleRate;
        final int bufferBytes =
            AudioRecord.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize reports errors as negative values, and zero is also treated as
        // unusable.
        if (bufferBytes <= 0) throw new IOException("microphone");
        // Re-check the runtime grant immediately before creating the AudioRecord.
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) throw new IOException("permission");
        // The record buffer is twice the platform minimum, but never less than 4,096 bytes.
        AudioRecord recorder = new AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            Math.max(4096, bufferBytes * 2));
        // 320 samples is 20 ms of audio at 16 kHz, the largest chunk requested per read.
        final short[] samples = new short[320];
        final byte[] captured = new byte[maximumSamples * 2];
        try {
            // Already stopped or interrupted: return an empty recording
            // without starting the microphone.
            if (Thread.currentThread().isInterrupted() || stop.getAsBoolean()) {
                // No microphone start happens on this path, though the finally block still
                // releases the recorder.
                return new byte[0];
            }
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IOException("microphone");
            }
            recorder.startRecording();
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IOException("microphone");
            }
            // started runs only once the recorder has reported RECORDSTATE_RECORDING.
            started.run();
            int bytes = 0;
            final long deadline = SystemClock.elapsedRealtime() + 15_000L;
            while (!stop.getAsBoolean()
                    && bytes < captured.length
                    && SystemClock.elapsedRealtime() < deadline) {
                // Thread.interrupted() clears the flag before the InterruptedException is thrown.
                if (Thread.interrupted()) throw new InterruptedException();
                // This converts the free bytes to whole samples; for example, 10 free bytes allow
                // 5 samples, so wanted is min(320, 5).
                int remaining = (captured.length - bytes) / Short.BYTES;
                int wanted = Math.min(samples.length, remaining);
                int count = recorder.read(samples, 0, wanted, AudioRecord.READ_NON_BLOCKING);
                if (count < 0) throw new IOException("microphone");
                // A non-blocking read returns 0 when no audio is ready, so the loop sleeps 10 ms
                // instead of spinning.
                if (count == 0) {
                    Thread.sleep(10);
                    continue;
                }
                bytes = append(captured, bytes, samples, count);
            }
            // If the loop ended through stop or the deadline while the thread was interrupted, the
            // interrupt is still reported.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            // The copy is taken before the finally block zeroes captured, so the result keeps the
            // audio.
            return Arrays.copyOf(captured, bytes);
        } finally {
            try {
                // stop() is called only while recording, and an IllegalStateException from it is
                // swallowed so that release and zeroing still run.
                if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    recorder.stop();
                }
            } catch (IllegalStateException ignored) {
                // Still release this record instance below.
            } finally {
                recorder.release();
                Arrays.fill(captured, (byte) 0);
                Arrays.fill(samples, (short) 0);
            }
        }
    }

    // Writes the samples as little-endian 16-bit PCM and returns the new offset.
    static int append(byte[] destination, int offset, short[] samples, int count) {
        // Each sample becomes two bytes, low byte first; for example, 0x1234 is written as 0x34
        // then 0x12. The destination must have room for 2 × count bytes after offset.
        for (int index = 0; index < count; index++) {
            short value = samples[index];
            destination[offset++] = (byte) value;
            destination[offset++] = (byte) (value >>> 8);
        }
        return offset;
    }
}
