/*
 * Stores downloaded language-model files in one directory under names built from each Model's id
 * and expected digest, and accepts a file only after its byte count and SHA-256 match the Model.
 * install streams an input into a temporary file in the same directory, while verifyAndPromote
 * checks a file already on disk. Both end with an atomic rename onto the final name. install,
 * discardPartial and remove run under withWriteLock, a non-blocking lock shared by every instance,
 * so a second writer fails with "busy" instead of waiting.
 */
package si.belnedex.aero;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

final class PhoneModelFiles {
  /**
   * Each entry fixes the exact byte length and lowercase hex SHA-256 that installation compares
   * against; the display size string is separate and never checked.
   */
  static final Model SMOL = new Model("smollm2", "Aero Compact", "386 MB", 386404992L, "48ab3034d0dd401fbc721eb1df3217902fee7dab9078992d66431f09b7750201", "https://huggingface.co/HuggingFaceTB/SmolLM2-360M-Instruct-GGUF/resolve/593b5a2e04c8f3e4ee880263f93e0bd2901ad47f/smollm2-360m-instruct-q8_0.gguf?download=true", 192, 1_800_000_000L, 570_000_000L);
  static final Model DEEPSEEK = new Model("deepseek", "Aero", "1.07 GB", 1066227008L, "0d3f4820ee66ab44884b8176f17371eb1baa1d63df15740ffd5873d9e03e8978", "https://huggingface.co/ggml-org/DeepSeek-R1-Distill-Qwen-1.5B-Q4_0-GGUF/resolve/13473bfed142c4ee3c087f6140fe4911b4ddf9fb/deepseek-r1-distill-qwen-1.5b-q4_0.gguf?download=true", 512, 3_200_000_000L, 1_350_000_000L);

  /**
   * Static, so one lock guards the directory across all instances; withWriteLock uses tryLock, so
   * a second writer fails at once instead of blocking.
   */
  private static final ReentrantLock WRITER = new ReentrantLock();
  /**
   * 64 MiB is kept free beyond the model size; for the 386404992-byte model, requireSpace asks for
   * 453513856 usable bytes.
   */
  private static final long HEADROOM = 64L << 20;
  private final File directory;

  PhoneModelFiles(File directory) { this.directory = directory; }

  interface FileWrite { void run() throws IOException; }

  /**
   * The first 12 digest characters are part of the name, so a Model whose expected digest changes
   * gets a new file name, and an older file with the same id is not reported as ready.
   */
  File file(Model model) { return new File(directory, model.id() + "-" + model.sha256().substring(0, 12) + ".gguf"); }

  boolean ready(Model model) {
    File file = file(model);
    // Checks only existence and length, not the digest; both install paths check the digest before
    // a file reaches this name.
    return file.isFile() && file.length() == model.bytes();
  }

  void install(Model model, InputStream raw, BooleanSupplier cancelled, LongConsumer written) throws IOException {
    withWriteLock(() -> importFile(model, raw, cancelled, written));
  }

  private void importFile(Model model, InputStream raw, BooleanSupplier cancelled, LongConsumer written) throws IOException {
    if (raw == null) throw new IOException("input");
    requireSpace(model.bytes());
    // Created in the target directory so the later ATOMIC_MOVE stays on one file system.
    File verified = File.createTempFile("verify-", ".part", directory);
    byte[] data = new byte[256 * 1024];
    try {
      MessageDigest digest = sha256();
      long total = 0;
      try (FileOutputStream output = new FileOutputStream(verified)) {
        // Cancellation is polled only between reads, so a blocked read delays it until data or end
        // of stream arrives.
        while (!cancelled.getAsBoolean()) {
          int read = raw.read(data);
          if (read < 0) break;
          total += read;
          // Fails as soon as the stream runs past the expected length, before the extra bytes are
          // written, so an oversized source cannot keep filling the disk.
          if (total > model.bytes()) throw new IOException("checksum");
          output.write(data, 0, read);
          digest.update(data, 0, read);
          written.accept(total);
        }
        // Forces the data to storage before the rename, so the promoted name never points at
        // unflushed content.
        output.getFD().sync();
      }
      // Checked again after the loop because a cancel leaves the loop without an error; the
      // finally block then deletes the temporary file.
      if (cancelled.getAsBoolean()) throw new IOException("cancelled");
      if (total != model.bytes() || !hex(digest.digest()).equals(model.sha256())) throw new IOException("checksum");
      // REPLACE_EXISTING overwrites an earlier copy under the same name; readers see either the
      // old file or the complete new one.
      Files.move(verified.toPath(), file(model).toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
      try {
        // Removing the leftover .part is cleanup only; failing to delete it does not undo a good
        // install.
        removePartial(model);
      } catch (IOException ignored) {}
    } finally {
      // After a successful move, deleteIfExists finds nothing; on any failure it removes the
      // temporary file.
      Arrays.fill(data, (byte) 0);
      Files.deleteIfExists(verified.toPath());
    }
  }

  /**
   * Final file name with .part appended, used for an interrupted download.
   */
  File partial(Model model) { return new File(directory, file(model).getName() + ".part"); }

  void requireSpace(long bytes) throws IOException {
    boolean ready = directory.isDirectory() || directory.mkdirs();
    // mkdirs runs only when the directory is missing; a failure there and too little space both
    // surface as "storage".
    if (!ready || directory.getUsableSpace() < bytes + HEADROOM) throw new IOException("storage");
  }

  /**
   * Does not take the write lock itself; it reads the finished download and renames it only when
   * length and digest match.
   */
  void verifyAndPromote(Model model, File download, BooleanSupplier cancelled) throws IOException {
    byte[] data = new byte[256 * 1024];
    MessageDigest digest = sha256();
    long total = 0;
    try (InputStream input = Files.newInputStream(download.toPath())) {
      while (!cancelled.getAsBoolean()) {
        int read = input.read(data);
        if (read < 0) break;
        total += read;
        // Stops reading an oversized file early; the total then mismatches and the file is deleted
        // below.
        if (total > model.bytes()) break;
        digest.update(data, 0, read);
      }
    } finally {
      Arrays.fill(data, (byte) 0);
    }
    // A cancelled check leaves the download in place, while a failed check deletes it.
    if (cancelled.getAsBoolean()) throw new IOException("cancelled");
    if (total != model.bytes() || !hex(digest.digest()).equals(model.sha256())) {
      Files.deleteIfExists(download.toPath());
      throw new IOException("checksum");
    }
    Files.move(download.toPath(), file(model).toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
  }

  void withWriteLock(FileWrite write) throws IOException {
    // tryLock returns at once; because the lock is reentrant, a thread already holding it can nest
    // another call.
    if (!WRITER.tryLock()) throw new IOException("busy");
    try {
      write.run();
    } finally {
      WRITER.unlock();
    }
  }

  /**
   * Takes no lock, so callers that already hold the write lock can call it directly.
   */
  void removePartial(Model model) throws IOException { Files.deleteIfExists(partial(model).toPath()); }

  void discardPartial(Model model) throws IOException { withWriteLock(() -> removePartial(model)); }

  void remove(Model model) throws IOException {
    withWriteLock(() -> {
      // The final file is deleted before the partial; both deletions tolerate a file that is
      // absent.
      Files.deleteIfExists(file(model).toPath());
      removePartial(model);
    });
  }

  private static MessageDigest sha256() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide SHA-256, so reaching this means a broken runtime.
      throw new IllegalStateException("SHA-256 unavailable", e);
    }
  }

  private static String hex(byte[] bytes) {
    StringBuilder value = new StringBuilder(bytes.length * 2);
    final String characters = "0123456789abcdef";
    for (byte item : bytes) {
      // The mask removes the byte's sign extension: 0xAB is -85, >>> 4 gives 0x0FFFFFFA, and &
      // 0x0f gives 10, so the output is 'a' then 'b'.
      value.append(characters.charAt((item >>> 4) & 0x0f)).append(characters.charAt(item & 0x0f));
    }
    return value.toString();
  }

  /**
   * bytes and sha256 are compared exactly, and hex produces lowercase, so sha256 must be lowercase
   * hex.
   */
  record Model(String id, String name, String size, long bytes, String sha256, String url, int maxTokens, long minMemory, long minAvailable) {}
}
