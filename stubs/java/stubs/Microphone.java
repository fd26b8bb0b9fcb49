/*
 * Stand-in for the phone's microphone: Robolectric's AudioRecord shadow fed a WAV's samples. It
 * plays the clip, then silence, at the real 16 kHz pace, as a microphone delivers them.
 */
package stubs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.shadows.ShadowAudioRecord;

public final class Microphone {
  /** Samples handed to the app so far, clip and silence. */
  public static final AtomicInteger delivered = new AtomicInteger();

  private Microphone() {}

  /** Plays the data chunk of a 16 kHz mono 16-bit WAV (44-byte header) into the microphone. */
  public static void play(byte[] wav) {
    short[] clip = new short[(wav.length - 44) / 2];
    ByteBuffer.wrap(wav, 44, clip.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(clip);
    delivered.set(0);
    long start = System.nanoTime();
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override public int readInShortArray(short[] samples, int offset, int size, boolean blocking) {
        int due = (int) Math.min(Integer.MAX_VALUE, (System.nanoTime() - start) * 16_000 / 1_000_000_000L);
        int count = Math.max(0, Math.min(size, due - delivered.get()));
        for (int index = 0; index < count; index++) {
          int at = delivered.getAndIncrement();
          samples[offset + index] = at < clip.length ? clip[at] : 0;
        }
        return count;
      }
    });
  }
}
