package si.belnedex.aero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.AeroServer;
import stubs.Locket;
import stubs.Microphone;
import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
  /**
   * Folder name under the app's files directory, and the single root folder that every entry of a
   * model zip must sit under for extract to accept it.
   */
  private static final String MODEL = "vosk-model-small-en-us-0.15";
  private final Application app = RuntimeEnvironment.getApplication();

  @Before public void standIns() { StandIns.install(); }

  /** A 16 kHz mono 16-bit WAV of a 440 Hz tone. */
  static byte[] wav(int samples) {
    // The header is 44 bytes, then 2 bytes per sample. The RIFF size is the file length minus 8,
    // the byte rate is 16000 × 2 = 32000, and the block align is 2. Channels sit at offset 22 and
    // the sample rate at offset 24, which wavMicrophoneAndDraftRules overwrites.
    ByteBuffer out = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
    out.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
        .putShort((short) 1).putInt(16_000).putInt(32_000).putShort((short) 2).putShort((short) 16)
        .put("data".getBytes()).putInt(samples * 2);
    // Sample i is 8000·sin(2π·440·i/16000), about 36.4 samples per cycle, well inside the 16-bit
    // range.
    for (int i = 0; i < samples; i++) out.putShort((short) (8_000 * Math.sin(i * 2 * Math.PI * 440 / 16_000)));
    return out.array();
  }

  /** Places the three files installed() checks: no real model can be had here. */
  private void placeModel() throws IOException {
    File root = new File(app.getFilesDir(), MODEL);
    // Each file holds one byte, so the model passes the presence check but is not a usable model;
    // the tests below expect the failure messages this leads to.
    for (String name : new String[] {"am/final.mdl", "conf/mfcc.conf", "graph/Gr.fst"}) {
      File file = new File(root, name);
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), new byte[] {1});
    }
  }

  /**
   * setup() takes the activity through create, start and resume, so its buttons exist before any
   * tap.
   */
  private LocketLabActivity voice() { return Robolectric.buildActivity(LocketLabActivity.class).setup().get(); }

  /**
   * Waits until the text appears; used for messages that arrive after background work, while plain
   * Phone.shows checks texts that appear at once.
   */
  private static String note(Activity screen, String text) {
    Phone.await(() -> Phone.shows(Phone.root(screen), text));
    return text;
  }

  @Test public void installDownloadsThenRefusesUnverifiedModel() throws Exception {
    // The served zip holds only am/final.mdl, not the other two files the install needs, so the
    // install must end in the failure message.
    File served = new File(AeroServer.files("alphacephei.com"), "vosk/models/" + MODEL + ".zip");
    served.getParentFile().mkdirs();
    Files.write(served.toPath(), zip(MODEL + "/am/final.mdl"));
    LocketLabActivity screen = voice();
    // With no model installed, recording is not offered.
    assertFalse(Phone.button(Phone.root(screen), "Record with this phone").isEnabled());
    Phone.tap(Phone.root(screen), "Install offline English speech · 41 MB");
    note(screen, "Installation did not finish. Check your connection and available storage, then try again.");
    // After the failure, no temporary locket-speech- entry and no model folder may remain in the
    // files directory.
    assertEquals(0, app.getFilesDir().list((dir, name) -> name.startsWith("locket-speech-") || name.equals(MODEL)).length);
  }

  /**
   * Each entry's content is just its own name's bytes.
   */
  private static byte[] zip(String... names) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (String name : names) { zip.putNextEntry(new ZipEntry(name)); zip.write(name.getBytes()); zip.closeEntry(); }
    }
    return bytes.toByteArray();
  }

  @Test public void extractKeepsEntriesInsideTheModelAndWithinLimits() throws Exception {
    File work = Files.createTempDirectory(app.getCacheDir().toPath(), "extract").toFile();
    File archive = new File(work, "model.zip");
    Files.write(archive.toPath(), zip(MODEL + "/am/final.mdl", MODEL + "/conf/mfcc.conf"));
    // A zip whose entries all lie under MODEL unpacks into work/MODEL.
    LocketSpeech.extract(archive, work);
    assertTrue(new File(work, MODEL + "/conf/mfcc.conf").isFile());
    // An archive of 81 entries is one of the cases that must be refused.
    String[] many = new String[81];
    for (int i = 0; i < many.length; i++) many[i] = MODEL + "/f" + i;
    // In order, these cases are: an entry outside the model folder, an entry that climbs out with
    // .., too many entries, and two names (a and ./a) that resolve to the same file. Each case
    // gets a fresh target folder.
    for (byte[] bad : new byte[][] {zip("other/file"), zip(MODEL + "/../escape"), zip(many), zip(MODEL + "/a", MODEL + "/./a")}) {
      File target = Files.createTempDirectory(app.getCacheDir().toPath(), "bad").toFile();
      Files.write(archive.toPath(), bad);
      assertThrows(IOException.class, () -> LocketSpeech.extract(archive, target));
    }
    // One entry of 80,000,001 zero bytes: the archive stays small because zeros compress, but the
    // unpacked size is one byte past 80,000,000.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry(MODEL + "/big"));
      zip.write(new byte[80_000_001]);
    }
    Files.write(archive.toPath(), bytes.toByteArray());
    assertEquals("The model package could not be unpacked.", assertThrows(IOException.class,
        () -> LocketSpeech.extract(archive, Files.createTempDirectory(app.getCacheDir().toPath(), "big").toFile())).getMessage());
  }

  @Test public void recordWithPhoneAsksForMicrophoneThenTranscribes() throws Exception {
    placeModel();
    // 32000 samples is 2 seconds of 16 kHz audio queued for the next recording.
    Microphone.play(wav(32_000));
    LocketLabActivity screen = voice();
    Phone.tap(Phone.root(screen), "Record with this phone");
    // The first tap only asks for RECORD_AUDIO; recording starts once the result comes back.
    assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // Robolectric does not answer permission requests, so the callback is invoked by hand with
    // request code 43 and grant result 0 (PERMISSION_GRANTED).
    screen.onRequestPermissionsResult(43, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {0});
    note(screen, "Recording · tap Stop recording, or speak for up to 15 seconds.");
    Phone.await(() -> Microphone.delivered.get() > 8_000);
    Phone.tap(Phone.root(screen), "Stop recording");
    note(screen, "The phone could not record or transcribe. Check microphone permission and try again.");
    // The record button is enabled again after a failed transcription.
    assertTrue(Phone.button(Phone.root(screen), "Record with this phone").isEnabled());

    // The permission is already granted, so this tap starts recording without asking.
    Microphone.play(wav(32_000));
    Phone.tap(Phone.root(screen), "Record with this phone");
    note(screen, "Recording · tap Stop recording, or speak for up to 15 seconds.");
    Phone.await(() -> Microphone.delivered.get() > 8_000);
    // Moving the clock 15 seconds reaches the limit named in the recording message, which ends the
    // recording without a Stop tap.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
    note(screen, "The phone could not record or transcribe. Check microphone permission and try again.");
  }

  @Test public void pickedWavReachesTranscriptionOtherFilesRefused() throws Exception {
    placeModel();
    LocketLabActivity screen = voice();
    Phone.tap(Phone.root(screen), "Transcribe a WAV file");
    Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
    shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/tmp/clip.wav"))));
    assertTrue(Phone.shows(Phone.root(screen), "Choose a WAV from the system file picker."));
    Uri clip = Uri.parse("content://documents/clip.wav");
    // A content Uri serving one second (16000 samples) of valid WAV.
    shadowOf(screen.getContentResolver()).registerInputStream(clip, new ByteArrayInputStream(wav(16_000)));
    shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(clip));
    // The transcribing status shows at once; the failure message follows once the background work
    // ends.
    assertTrue(Phone.shows(Phone.root(screen), "Transcribing on this phone…"));
    note(screen, "Choose a 16 kHz, 16-bit mono WAV up to 15 seconds and check that offline speech is installed.");
  }

  private Locket connected(LocketLabActivity screen) {
    Locket board = Locket.install();
    Phone.tap(Phone.root(screen), "Connect Locket");
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    // The permissions are granted through the shadow first, so calling the callback with request
    // code 41 and empty arrays lets the activity carry on to scanning.
    screen.onRequestPermissionsResult(41, new String[0], new int[0]);
    assertTrue(Phone.shows(Phone.root(screen), "Looking for Aero Locket Lab. Press DK button 3."));
    board.advertise();
    // Runs the main-thread work queued by the advertisement, so the connection callbacks are
    // delivered before the caller checks the screen.
    ShadowLooper.idleMainLooper();
    return board;
  }

  @Test public void locketConnectsSecurelySendsClipAndDisconnects() throws Exception {
    placeModel();
    LocketLabActivity screen = voice();
    Locket board = connected(screen);
    assertTrue(Phone.shows(Phone.root(screen), "Secure link ready. Hold DK button 1 to speak, then release to transcribe."));
    byte[] wav = wav(8_000);
    // Only the PCM after the 44-byte header is sent: 8000 samples, 16000 bytes, half a second.
    board.send(java.util.Arrays.copyOfRange(wav, 44, wav.length));
    ShadowLooper.idleMainLooper();
    note(screen, "This clip could not be transcribed.");
    Phone.tap(Phone.root(screen), "Disconnect Locket");
    assertTrue(Phone.shows(Phone.root(screen), "Disconnected. Any incomplete clip was discarded."));
    assertTrue(Phone.button(Phone.root(screen), "Connect Locket").isEnabled());
  }

  @Test public void locketFailuresEndInTheirMessages() throws Exception {
    placeModel();
    LocketLabActivity screen = voice();
    Locket board = connected(screen);
    // After a start frame for capture 7, a data frame with sequence 2 skips sequence 1, which must
    // be reported as incomplete audio.
    board.notify(Locket.frame(1, 7, 0, new byte[0]));
    board.notify(Locket.frame(2, 7, 2, new byte[2]));
    ShadowLooper.idleMainLooper();
    assertTrue(Phone.shows(Phone.root(screen), "Audio was incomplete. Try a fresh capture."));
    board.unbond();
    ShadowLooper.idleMainLooper();
    assertTrue(Phone.shows(Phone.root(screen), "Pairing was removed."));

    Phone.tap(Phone.root(screen), "Connect Locket");
    board.proof = 0;
    board.advertise();
    ShadowLooper.idleMainLooper();
    assertTrue(Phone.shows(Phone.root(screen), "The board did not prove its secure audio service. Check the pairing passkey."));
  }

  private LocketLabActivity drafted(String text) {
    LocketLabActivity screen = voice();
    // The transcript box is the first EditText on the screen.
    Phone.views(Phone.root(screen), EditText.class).get(0).setText(text);
    return screen;
  }

  private static String started(Activity screen) { return shadowOf(screen).getNextStartedActivity().getComponent().getClassName(); }

  @Test public void reviewActionsHandTheDraftOn() {
    // A transcript of only spaces counts as empty.
    LocketLabActivity screen = drafted("  ");
    Phone.tap(Phone.root(screen), "Bring draft into Aero");
    assertTrue(Phone.shows(Phone.root(screen), "Add a transcript first."));
    screen = drafted("Buy milk");
    Phone.tap(Phone.root(screen), "Bring draft into Aero");
    assertEquals(MainActivity.class.getName(), started(screen));
    // Handing the draft to the chat screen stages it, and take returns it for the current clock
    // time.
    assertTrue(LocketDraft.ready(SystemClock.elapsedRealtime()));
    assertEquals("Buy milk", LocketDraft.take(SystemClock.elapsedRealtime()));
    screen = drafted("Summarise this");
    Phone.tap(Phone.root(screen), "Use with Phone Models");
    assertEquals(PhoneModelsActivity.class.getName(), started(screen));
    assertEquals("Summarise this", LocketDraft.takeForModels(SystemClock.elapsedRealtime()));
    screen = drafted("Water plants");
    Phone.tap(Phone.root(screen), "Set a phone alarm");
    assertEquals(AlarmSettingsActivity.class.getName(), started(screen));
    assertEquals("Water plants", LocketDraft.takeForAlarm(SystemClock.elapsedRealtime()));
    screen = drafted(" Secret note ");
    Phone.tap(Phone.root(screen), "Copy transcript");
    ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
    // Copying trims the text and marks the clip sensitive through its description extras.
    assertEquals("Secret note", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    assertTrue(clipboard.getPrimaryClip().getDescription().getExtras().getBoolean(ClipDescription.EXTRA_IS_SENSITIVE));
    Phone.tap(Phone.root(screen), "Discard transcript");
    assertEquals("", Phone.views(Phone.root(screen), EditText.class).get(0).getText().toString());
  }

  @Test public void audioFramingRules() {
    LocketAudio audio = new LocketAudio();
    // Frame arguments, as these results show: kind (1 start, 2 audio, 3 end, 4 cancel), capture
    // id, sequence and payload. The next two arguments are the time and whether the secure link is
    // open.
    assertEquals(LocketAudio.Stage.STARTED, audio.accept(Locket.frame(1, 5, 0, new byte[0]), 0, true).stage());
    assertEquals(LocketAudio.Stage.RECEIVING, audio.accept(Locket.frame(2, 5, 1, new byte[] {1, 2}), 10, true).stage());
    LocketAudio.Result done = audio.accept(Locket.frame(3, 5, 2, new byte[0]), 20, true);
    assertArrayEquals(new byte[] {1, 2}, done.pcm());
    // A new start that reuses capture 5, which has just finished, is refused.
    assertEquals("Unexpected start. Release and press the request button again.", audio.accept(Locket.frame(1, 5, 0, new byte[0]), 30, true).detail());
    audio.accept(Locket.frame(1, 6, 0, new byte[0]), 40, true);
    // A 229-byte payload is refused as a frame, while the loop below shows 228 bytes are accepted.
    assertEquals("Invalid audio frame.", audio.accept(Locket.frame(2, 6, 1, new byte[229]), 41, true).detail());
    audio.accept(Locket.frame(1, 8, 0, new byte[0]), 50, true);
    // Three bytes cannot hold whole 16-bit samples.
    assertEquals("Invalid audio payload.", audio.accept(Locket.frame(2, 8, 1, new byte[3]), 51, true).detail());
    audio.accept(Locket.frame(1, 9, 0, new byte[0]), 60, true);
    assertEquals("Capture was cancelled.", audio.accept(Locket.frame(4, 9, 1, new byte[0]), 61, true).detail());
    audio.accept(Locket.frame(1, 10, 0, new byte[0]), 70, true);
    // An end frame with no audio frames before it yields no clip.
    assertEquals("Invalid audio payload.", audio.accept(Locket.frame(3, 10, 1, new byte[0]), 71, true).detail());
    audio.accept(Locket.frame(1, 11, 0, new byte[0]), 80, true);
    // An audio frame arriving exactly TIME_LIMIT after the start counts as expired.
    assertEquals("Capture expired.", audio.accept(Locket.frame(2, 11, 1, new byte[2]), 80 + LocketAudio.TIME_LIMIT, true).detail());
    byte[] header = Locket.frame(1, 12, 0, new byte[0]);
    // Changing byte 10 of an otherwise valid start frame makes the header invalid.
    header[10] = 1;
    assertEquals("Invalid audio header.", audio.accept(header, 90, true).detail());
    // With the link flag false, even a valid start is refused.
    assertEquals("Secure link closed.", audio.accept(Locket.frame(1, 13, 0, new byte[0]), 91, false).detail());
    audio.accept(Locket.frame(1, 14, 0, new byte[0]), 100, true);
    // Fills the capture with exactly MAX_BYTES / 228 full frames; one more frame would pass
    // MAX_BYTES.
    for (int sequence = 1; sequence <= LocketAudio.MAX_BYTES / 228; sequence++)
      audio.accept(Locket.frame(2, 14, sequence, new byte[228]), 101, true);
    assertEquals("Invalid audio payload.", audio.accept(Locket.frame(2, 14, LocketAudio.MAX_BYTES / 228 + 1, new byte[228]), 102, true).detail());
  }

  @Test public void wavMicrophoneAndDraftRules() throws Exception {
    // wav(1600) gives 3200 PCM bytes, 1600 samples of 2 bytes, with the 44-byte header dropped.
    assertEquals(3_200, LocketAudio.readWav(new ByteArrayInputStream(wav(1_600))).length);
    byte[] stereo = wav(100);
    stereo[22] = 2;
    // Cut to 100 bytes while the header still claims 200 data bytes.
    byte[] truncated = java.util.Arrays.copyOf(wav(100), 100);
    byte[] rate = wav(100);
    // The rate becomes 0x3E22 = 15906 Hz instead of 0x3E80 = 16000.
    rate[24] = 0x22;
    // wav(240001) is one sample over 15 seconds (240000 samples), and 10 bytes cannot hold a
    // header.
    for (byte[] bad : new byte[][] {stereo, truncated, rate, wav(240_001), new byte[10]})
      assertThrows(IOException.class, () -> LocketAudio.readWav(new ByteArrayInputStream(bad)));

    byte[] pcm = new byte[4];
    // Samples are written little-endian and the next offset is returned: -2 becomes FE FF, 0x1234
    // becomes 34 12, and two samples from offset 0 end at 4.
    assertEquals(4, PhoneMic.append(pcm, 0, new short[] {-2, 0x1234}, 2));
    assertArrayEquals(new byte[] {(byte) 0xFE, (byte) 0xFF, 0x34, 0x12}, pcm);

    // A 4001-character draft is refused.
    assertFalse(LocketDraft.stage("x".repeat(4_001), 1_000));
    assertTrue(LocketDraft.stageForAlarm("alarm", 1_000));
    // The alarm draft is kept apart from the chat draft, so the chat side sees nothing; the alarm
    // draft can be taken only once.
    assertEquals("", LocketDraft.take(1_000));
    assertFalse(LocketDraft.ready(1_000));
    assertEquals("alarm", LocketDraft.takeForAlarm(1_000));
    assertEquals("", LocketDraft.takeForAlarm(1_000));
    LocketDraft.stage("chat", 1_000);
    // Staged at 1000, the draft is ready through 120999 and gone at 121000, so it lives for 120000
    // ms.
    assertTrue(LocketDraft.ready(120_999));
    assertFalse(LocketDraft.ready(121_000));
    assertEquals("", LocketDraft.take(121_000));
    LocketDraft.stageForModels("models", 1_000);
    // Even an expire call with a time before the 1000 staging time leaves no models draft to take.
    LocketDraft.expire(500);
    assertEquals("", LocketDraft.takeForModels(1_000));
  }
}
