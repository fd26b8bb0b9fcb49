/*
 * Reassembles one audio capture at a time from small packets, and separately extracts raw samples
 * from a WAV file. accept checks each packet and drives a state machine over shared fields. A
 * start packet opens the buffer, data packets append in strict sequence, and an end packet returns
 * a trimmed copy. Any error, cancel, closed link or timeout discards the capture and zeroes its
 * buffer. readWav reads a whole stream, then pcmChunk walks the RIFF chunks and returns the data
 * chunk only when the format matches.
 */
package si.belnedex.aero;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

// Single active reassembly for Locket firmware audio chunks.
final class LocketAudio {
    /**
     * A packet is a 12-byte header plus at most 228 payload bytes, so 240 bytes in all.
     */
    static final int RATE = 16000, HEADER = 12, MAX_PAYLOAD = 228;
    /**
     * 16000 samples per second times 15 s times 2 bytes per sample gives 480000 bytes.
     */
    static final int MAX_BYTES = RATE * 15 * 2;
    static final long TIME_LIMIT = 15_000;

    enum Stage { STARTED, RECEIVING, REVIEW, DISCARDED }

    record Result(Stage stage, byte[] pcm, String detail) {}

    /**
     * Holds every capture id that has started and is never cleared here. An id cannot start twice,
     * and once 4096 ids are stored every start is refused.
     */
    private final Set<Integer> seen = new HashSet<>();
    private byte[] pending;
    /**
     * sequence is the number the next packet must carry, and size is how many bytes of pending are
     * filled.
     */
    private int captureId, sequence, size;
    private long start;

    Result accept(byte[] packet, long now, boolean secureSession) {
        if (!secureSession) return discard("Secure link closed.");
        if (expired(now)) return discard("Capture expired.");
        if (packet == null || packet.length < HEADER || packet.length > HEADER + MAX_PAYLOAD)
            return discard("Invalid audio frame.");
        // Byte 0 must be 1 and byte 1 is the kind. Bytes 2 to 5 hold the capture id, 6 to 7 the
        // sequence and 8 to 9 the payload length. Bytes 10 to 11 must be zero. All fields are
        // little-endian.
        int kind = packet[1] & 255, id = intAt(packet, 2), seq = shortAt(packet, 6);
        int length = shortAt(packet, 8);
        // The declared length must match the bytes actually present, so a truncated or padded
        // frame is rejected.
        if ((packet[0] & 255) != 1 || id == 0 || shortAt(packet, 10) != 0
                || length != packet.length - HEADER) return discard("Invalid audio header.");
        if (kind == 1) {
            // A start carries sequence 0 and no payload. It is refused while another capture is
            // open or if its id was used before, and the refusal also discards the open capture.
            if (seq != 0 || length != 0 || pending != null || seen.size() >= 4096 || !seen.add(id))
                return discard("Unexpected start. Release and press the request button again.");
            pending = new byte[MAX_BYTES];
            captureId = id;
            sequence = 1;
            start = now;
            return new Result(Stage.STARTED, null, "");
        }
        // Every later packet must belong to the open capture and carry exactly the expected
        // sequence, so a lost or repeated packet ends the capture.
        if (pending == null || id != captureId || seq != sequence)
            return discard("Audio was incomplete. Try a fresh capture.");
        if (kind == 4 && length == 0) return discard("Capture was cancelled.");
        // An end packet is accepted only after some audio has arrived; an empty capture falls
        // through to the invalid-payload discard.
        if (kind == 3 && length == 0 && size > 0) {
            byte[] result = Arrays.copyOf(pending, size);
            clear();
            return new Result(Stage.REVIEW, result, "");
        }
        // The payload must be whole 2-byte samples and must fit the buffer. With full 228-byte
        // payloads, 2105 packets fill 479940 bytes, and one more would pass 480000.
        if (kind == 2 && length != 0 && length % 2 == 0 && size + length <= MAX_BYTES) {
            System.arraycopy(packet, HEADER, pending, size, length);
            size += length;
            sequence++;
            return new Result(Stage.RECEIVING, null, "");
        }
        return discard("Invalid audio payload.");
    }

    boolean expired(long now) {
        // A clock reading earlier than the start time also counts as expired, so time running
        // backwards cannot keep a capture open.
        return pending != null && (now < start || now - start >= TIME_LIMIT);
    }

    Result discard(String detail) {
        clear();
        return new Result(Stage.DISCARDED, null, detail);
    }

    private void clear() {
        // Zeroes the old buffer before dropping it; with nothing open, it only resets the
        // counters.
        if (pending != null) Arrays.fill(pending, (byte) 0);
        pending = null;
        sequence = size = 0;
    }

    private static int shortAt(byte[] b, int offset) {
        // Reads an unsigned 16-bit little-endian value; bytes 0x34, 0x12 give 0x1234.
        return (b[offset] & 255) | ((b[offset + 1] & 255) << 8);
    }
    private static int intAt(byte[] b, int offset) {
        // Joins two halves low-first; a set top bit yields a negative int, which the chunk walk
        // rejects as a size.
        return shortAt(b, offset) | (shortAt(b, offset + 2) << 16);
    }

    // Accept only uncompressed 16 kHz mono signed 16-bit PCM, up to 15 s.
    static byte[] readWav(InputStream stream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        try {
            for (int count; (count = stream.read(chunk)) != -1; ) {
                // Allows 64 KiB beyond the 480000 sample bytes for headers and other chunks, and
                // stops as soon as the total would pass that.
                if (output.size() + count > MAX_BYTES + 65536)
                    throw new IOException("Choose a WAV up to 15 seconds.");
                output.write(chunk, 0, count);
            }
            byte[] wav = output.toByteArray();
            // The whole-file copy is zeroed after the samples are copied out, whether parsing
            // returns or throws.
            try { return pcmChunk(wav); } finally { Arrays.fill(wav, (byte) 0); }
        } finally {
            Arrays.fill(chunk, (byte) 0);
        }
    }

    private static boolean tag(byte[] b, int off, String t) {
        // Compares raw bytes with characters, which matches for the ASCII chunk tags.
        for (int i = 0; i < 4; i++) if (b[off + i] != t.charAt(i)) return false;
        return true;
    }

    private static byte[] pcmChunk(byte[] data) throws IOException {
        // The RIFF size field must equal the file length minus 8, so trailing or missing bytes are
        // refused.
        if (data.length < 44 || !tag(data, 0, "RIFF") || !tag(data, 8, "WAVE") || intAt(data, 4) != data.length - 8)
            throw new IOException("Choose an uncompressed WAV file.");
        boolean fmt = false;
        // Chunks start after the 12-byte RIFF header. Each has a 4-byte tag, a 4-byte size, and a
        // body padded to an even length.
        for (int off = 12; off <= data.length - 8;) {
            int size = intAt(data, off + 4), bodyAt = off + 8;
            // A negative size, or one running past the end, stops the walk and leads to the final
            // error.
            if (size < 0 || size > data.length - bodyAt) break;
            if (tag(data, off, "fmt ") && size >= 16) {
                // Requires format 1 (PCM), one channel, 16000 Hz, 32000 bytes per second, 2-byte
                // blocks and 16 bits; a later fmt chunk overwrites this result.
                fmt = shortAt(data, bodyAt) == 1 && shortAt(data, off + 10) == 1
                        && intAt(data, off + 12) == RATE && intAt(data, off + 16) == RATE * 2
                        && shortAt(data, off + 20) == 2 && shortAt(data, off + 22) == 16;
            } else if (tag(data, off, "data") && fmt && size > 0 && size <= MAX_BYTES && size % 2 == 0) {
                // Returns the first data chunk that follows a matching fmt chunk, holds whole
                // samples and fits within 15 s.
                return Arrays.copyOfRange(data, bodyAt, bodyAt + size);
            }
            // A 16-byte fmt chunk at offset 12 moves the walk to 36, whose body starts at 44; an
            // odd size of 3 adds one pad byte.
            off = bodyAt + size + (size % 2);
        }
        throw new IOException("Choose a 16 kHz, 16-bit mono PCM WAV up to 15 seconds.");
    }
}
