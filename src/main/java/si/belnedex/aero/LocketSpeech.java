/*
 * Downloads, checks and unpacks a small English Vosk speech model into a fixed folder under a base
 * directory, then turns raw audio into text with it. install works in a temporary folder beside
 * the model folder: it downloads the archive, checks its exact size and SHA-256 digest, unpacks it
 * under limits, checks three required model files and moves the unpacked folder into place. The
 * temporary folder is removed afterwards whether or not these steps succeed. transcribe loads the
 * model afresh on each call and needs a completed install first.
 */
package si.belnedex.aero;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.vosk.LibVosk;
import org.vosk.LogLevel;
import org.vosk.Model;
import org.vosk.Recognizer;

final class LocketSpeech {
  /**
   * Serves both as the install folder name and as the single top-level folder that every archive
   * entry must sit under.
   */
  private static final String NAME = "vosk-model-small-en-us-0.15";
  private static final String URL = "https://alphacephei.com/vosk/models/vosk-model-small-en-us-0.15.zip";
  private static final String SHA256 = "30f26242c4eb449f948e42cb302dd7a686cb29a3423a8367f99ff41780942498";
  private static final long ARCHIVE_SIZE = 41205931L;
  /**
   * The download must be exactly ARCHIVE_SIZE bytes, while the unpacked bytes of all entries
   * together are capped at roughly twice that.
   */
  private static final long EXPANDED_LIMIT = 80_000_000L;
  private final File root;

  LocketSpeech(File base) { root = new File(base, NAME); }

  /**
   * Only checks that three marker files exist, not their contents; install uses the same three
   * files to reject an incomplete archive.
   */
  boolean installed() {
    return new File(root, "am/final.mdl").isFile() && new File(root, "conf/mfcc.conf").isFile()
      && new File(root, "graph/Gr.fst").isFile();
  }

  void install() throws IOException {
    if (installed()) return;
    // The work folder is created in the model folder's own parent so the final ATOMIC_MOVE stays
    // on one file system, where an atomic rename is possible, and a failed attempt never leaves a
    // half-written model at root.
    File work = Files.createTempDirectory(root.getParentFile().toPath(), "locket-speech-").toFile();
    try {
      File archive = new File(work, "model.zip");
      download(archive);
      extract(archive, work);
      File source = new File(work, NAME);
      if (!new File(source, "am/final.mdl").isFile() || !new File(source, "conf/mfcc.conf").isFile()
        || !new File(source, "graph/Gr.fst").isFile()) throw new IOException("The downloaded speech model was incomplete.");
      Files.move(source.toPath(), root.toPath(), StandardCopyOption.ATOMIC_MOVE);
    } finally { clean(work); }
  }

  private static void download(File target) throws IOException {
    HttpsURLConnection connection = (HttpsURLConnection) new URL(URL).openConnection();
    connection.setConnectTimeout(12_000);
    connection.setReadTimeout(35_000);
    // Redirects are not followed, so a redirect answer is not 200 and fails the check below.
    connection.setInstanceFollowRedirects(false);
    try {
      if (connection.getResponseCode() != 200) throw new IOException("The speech model server is unavailable.");
      MessageDigest digest = sha256();
      long total = 0L;
      byte[] buffer = new byte[16_384];
      try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(target.toPath())) {
        for (int read; (read = in.read(buffer)) != -1;) {
          total += read;
          // Stops as soon as the running count passes the expected size, so an oversized response
          // is never fully written; the interrupt check lets the calling thread cancel.
          if (total > ARCHIVE_SIZE || Thread.currentThread().isInterrupted())
            throw new IOException("Download interrupted.");
          digest.update(buffer, 0, read);
          out.write(buffer, 0, read);
        }
      }
      // Length and digest must both match, so a truncated download fails even before the digest is
      // compared.
      if (total != ARCHIVE_SIZE || !SHA256.equals(hex(digest.digest())))
        throw new IOException("The speech model could not be verified.");
    } finally { connection.disconnect(); }
  }

  static void extract(File archive, File target) throws IOException {
    Path destination = target.toPath().toAbsolutePath();
    byte[] buffer = new byte[16_384];
    long total = 0L; int files = 0;
    try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive.toPath()))) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
        String name = entry.getName();
        // normalize collapses "..", so an entry such as NAME + "/../x" resolves outside the model
        // folder and fails the check below.
        Path out = destination.resolve(name).normalize();
        // Only entries inside the model directory are accepted.
        if (++files > 80 || !name.startsWith(NAME + "/") || !out.startsWith(destination.resolve(NAME)))
          throw new IOException("Invalid model package.");
        if (entry.isDirectory()) Files.createDirectories(out);
        else {
          Files.createDirectories(out.getParent());
          // CREATE_NEW makes a second entry with the same name fail instead of overwriting the
          // first.
          try (OutputStream stream = Files.newOutputStream(out, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
            for (int read; (read = zip.read(buffer)) != -1;) {
              total += read;
              // The total runs across all entries, so the limit bounds the whole unpacked model,
              // not each file.
              if (total > EXPANDED_LIMIT || Thread.currentThread().isInterrupted())
                throw new IOException("The model package could not be unpacked.");
              stream.write(buffer, 0, read);
            }
          }
        }
        zip.closeEntry();
      }
    }
  }

  String transcribe(byte[] pcm) throws IOException, JSONException {
    // Input is taken as two-byte samples, so an odd length means a partial sample; 480,000 bytes
    // is 240,000 samples, 15 seconds of single-channel audio at the 16,000 Hz rate given to the
    // recognizer.
    if (pcm == null || pcm.length == 0 || pcm.length > 480_000 || pcm.length % 2 != 0)
      throw new IOException("No complete audio to transcribe.");
    LibVosk.setLogLevel(LogLevel.WARNINGS);
    try (Model model = new Model(root.getAbsolutePath())) {
      try (Recognizer recognizer = new Recognizer(model, 16_000.0f)) {
        StringBuilder transcript = new StringBuilder();
        byte[] chunk = new byte[6_400];
        try {
          // For 10,000 bytes the loop feeds 6,400 bytes, then 3,600; passing length keeps stale
          // bytes left in the buffer's tail out of the recognizer.
          for (int offset = 0; offset < pcm.length; offset += chunk.length) {
            if (Thread.currentThread().isInterrupted()) throw new IOException("Transcription interrupted.");
            int length = Math.min(chunk.length, pcm.length - offset);
            System.arraycopy(pcm, offset, chunk, 0, length);
            // A true result marks a finished utterance, whose text is taken now; getFinalResult
            // then flushes whatever speech is still pending.
            if (recognizer.acceptWaveForm(chunk, length)) append(transcript, recognizer.getResult());
          }
          append(transcript, recognizer.getFinalResult());
          return transcript.substring(0, Math.min(4_000, transcript.length()));
        } finally {
          // The shared buffer is zeroed on every exit, including failures, so no copied audio
          // stays in it.
          Arrays.fill(chunk, (byte) 0);
        }
      }
    }
  }

  private static void append(StringBuilder transcript, String json) throws JSONException {
    // A missing or blank "text" field adds nothing; non-empty parts are joined with a single
    // space.
    String part = new JSONObject(json).optString("text", "").trim();
    if (part.isEmpty()) return;
    if (transcript.length() > 0) transcript.append(' ');
    transcript.append(part);
  }

  private static MessageDigest sha256() throws IOException {
    try { return MessageDigest.getInstance("SHA-256"); }
    catch (NoSuchAlgorithmException failure) { throw new IOException("The device cannot verify this download.", failure); }
  }

  private static String hex(byte[] value) {
    char[] digits = "0123456789abcdef".toCharArray();
    char[] chars = new char[value.length * 2];
    for (int index = 0; index < value.length; index++) {
      int part = value[index] & 0xff;
      // Each byte becomes two lowercase digits: the byte 0xAB reads as -85, the mask turns it into
      // 171, and 171 >>> 4 = 10 and 171 & 15 = 11 give "ab".
      chars[index * 2] = digits[part >>> 4];
      chars[index * 2 + 1] = digits[part & 15];
    }
    return new String(chars);
  }

  private static void clean(File target) {
    // listFiles returns null for a plain file, which ends the recursion there; delete results are
    // ignored.
    File[] children = target.listFiles();
    if (children != null) for (File child : children) clean(child);
    target.delete();
  }
}
