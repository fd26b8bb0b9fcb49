/*
 * Drives the phone-models screen under Robolectric the way a user would: choosing a model, running
 * a prompt on the phone, downloading, importing and removing model files, and taking in shared or
 * voice drafts. Lower-level tests call PhoneThread, PhoneHistory, PhoneModelFiles and
 * PhoneModelDownload directly, pinning down the request window, the 20-turn history cap, checksum
 * checks and the rules for download ranges and hosts. Model files live under "phone-models" and
 * history in "phone-conversation.json" in the app's no-backup directory, and each test reads those
 * paths directly. Screen tests find controls by their visible text through Phone, so changing a
 * label breaks them.
 */
package si.belnedex.aero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import stubs.AeroServer;
import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Every test sees a phone reporting 4 GB total and 2 GB free memory, so any screen logic that
   * reads ActivityManager memory info behaves the same on every run.
   */
  @Before public void phone() {
    StandIns.install();
    ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
    memory.totalMem = 4_000_000_000L;
    memory.availMem = 2_000_000_000L;
    shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
  }

  /**
   * setup() takes a fresh activity through create, start, resume and visible, so each call is a
   * new launch that reloads whatever the app saved.
   */
  private PhoneModelsActivity models() { return Robolectric.buildActivity(PhoneModelsActivity.class).setup().get(); }

  /**
   * Same as a plain launch, but with a launching intent, as the share tests need.
   */
  private PhoneModelsActivity models(Intent intent) { return Robolectric.buildActivity(PhoneModelsActivity.class, intent).setup().get(); }

  /**
   * Builds PhoneModelFiles on the same directory the screen uses; if the path differed, files
   * sized here would never be seen by the screen.
   */
  private File modelFile(PhoneModelFiles.Model model) {
    return new PhoneModelFiles(new File(app.getNoBackupFilesDir(), "phone-models")).file(model);
  }

  /** A file of the model's exact size, which is all ready() checks. */
  private static void sized(File file, long bytes) throws IOException {
    // On a fresh run the model directory may not exist yet.
    file.getParentFile().mkdirs();
    // setLength grows the file without writing data, so even a full-size model file is created at
    // once; its contents are zeros.
    try (RandomAccessFile out = new RandomAccessFile(file, "rw")) { out.setLength(bytes); }
  }

  /**
   * Clicks the positive button of the latest dialog, then drains the main looper so the click
   * handler has run before the next assertion.
   */
  private static void confirm() {
    ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
  }

  /**
   * The prompt is taken to be the first visible EditText in layout order.
   */
  private static EditText prompt(Activity screen) { return Phone.views(Phone.root(screen), EditText.class).get(0); }

  /**
   * Polls until some visible TextView starts with the given text, failing with AssertionError once
   * Phone.await times out; it returns its argument only so calls read as statements.
   */
  private static String status(Activity screen, String start) {
    Phone.await(() -> Phone.views(Phone.root(screen), android.widget.TextView.class).stream().anyMatch(v -> v.getText().toString().startsWith(start)));
    return start;
  }

  /**
   * The choice outlives the activity: a second launch shows the same model marked as selected.
   */
  @Test public void chosenModelIsKeptAcrossLaunches() {
    Phone.tap(Phone.root(models()), "Aero · 1.07 GB");
    assertNotNull(Phone.button(Phone.root(models()), "Aero · 1.07 GB · selected"));
  }

  @Test public void runOnPhoneSavesReviewedReplyKeepsTwentyAndShowsEarlier() throws Exception {
    // A file of the exact model size counts as downloaded, so the Run button has a model to use.
    sized(modelFile(PhoneModelFiles.SMOL), PhoneModelFiles.SMOL.bytes());
    PhoneHistory history = new PhoneHistory(new File(app.getNoBackupFilesDir(), "phone-conversation.json"));
    List<PhoneThread.Turn> turns = new ArrayList<>();
    // history.add returns the updated list, so the loop threads it through to build twenty stored
    // turns.
    for (int i = 0; i < 20; i++) turns = history.add(turns, new PhoneThread.Turn("q" + i, "a" + i, "Aero Compact", false));
    PhoneModelsActivity screen = models();
    Phone.tap(Phone.root(screen), "Run on this phone");
    // A blank prompt is refused with a message before any run starts.
    assertTrue(Phone.shows(Phone.root(screen), "Write a short message first."));
    // The spaces check that the prompt is trimmed before it is sent and saved.
    prompt(screen).setText("  What should I pack today?  ");
    Phone.tap(Phone.root(screen), "Run on this phone");
    // The prior turns are more than the request window carries, so the status says older exchanges
    // were left out.
    status(screen, "Reply saved here. Older exchanges stayed out of this request.");
    assertTrue(Phone.shows(Phone.root(screen), "You asked: What should I pack today?"));
    List<PhoneThread.Turn> saved = history.load();
    // The history already held twenty turns, so adding one drops q0: the saved list runs q1..q19
    // and then the new exchange.
    assertEquals(20, saved.size());
    assertEquals("q1", saved.get(0).prompt());
    assertEquals("You asked: What should I pack today?", saved.get(19).answer());
    // q16 is older than the recent view; it only appears after "Show earlier messages", which then
    // offers the way back.
    assertFalse(Phone.shows(Phone.root(screen), "q16"));
    Phone.tap(Phone.root(screen), "Show earlier messages");
    assertTrue(Phone.shows(Phone.root(screen), "q16"));
    assertNotNull(Phone.button(Phone.root(screen), "Show only recent messages"));
  }

  @Test public void stopCancelsTheRun() throws Exception {
    sized(modelFile(PhoneModelFiles.SMOL), PhoneModelFiles.SMOL.bytes());
    PhoneModelsActivity screen = models();
    // A long prompt is used so the run is still going when Stop is tapped.
    prompt(screen).setText("word ".repeat(150));
    Phone.tap(Phone.root(screen), "Run on this phone");
    Phone.tap(Phone.root(screen), "Stop");
    status(screen, "Stopped. Your draft is still here.");
    // A stopped run writes nothing to history.
    assertTrue(new PhoneHistory(new File(app.getNoBackupFilesDir(), "phone-conversation.json")).load().isEmpty());
  }

  @Test public void modelFileThatIsNotTheModelIsRefused() {
    PhoneModelsActivity screen = models();
    Phone.tap(Phone.root(screen), "Use a model file I already have");
    // The picker is started for a result; the test answers it with a content URI whose stream it
    // has registered.
    Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
    Uri file = Uri.parse("content://documents/not-a-model.gguf");
    // 4096 bytes is far from the model's size, so the import must be refused and nothing
    // installed.
    shadowOf(screen.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(new byte[4096]));
    shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
    status(screen, "The file did not match this model. Download a fresh copy.");
    assertFalse(modelFile(PhoneModelFiles.SMOL).exists());
  }

  /**
   * Replaces the active network's capabilities; without NET_CAPABILITY_NOT_METERED the network
   * counts as metered, and the screen refuses to download.
   */
  private void unmetered(boolean free) {
    ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    if (free) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
  }

  @Test public void downloadPausesResumesVerifiesAndClears() throws Exception {
    PhoneModelFiles.Model model = PhoneModelFiles.SMOL;
    // The server side of the download reads files from a per-host directory, at the path taken
    // from the model's URL.
    File served = new File(AeroServer.files("huggingface.co"), URI.create(model.url()).getPath());
    // The served file has the right size but zero bytes, so it can never match the model's
    // checksum; that is why the resumed download below ends in a mismatch.
    sized(served, model.bytes());
    unmetered(false);
    PhoneModelsActivity screen = models();
    Phone.tap(Phone.root(screen), "Download 386 MB");
    // On a metered network the download is refused with a message and no dialog.
    assertTrue(Phone.shows(Phone.root(screen), "Connect to an unmetered network, such as Wi-Fi, to download a model."));
    unmetered(true);
    Phone.tap(Phone.root(screen), "Download 386 MB");
    // With an unmetered network, a confirmation dialog must be accepted before the download
    // starts.
    confirm();
    status(screen, "Downloading · ");
    Phone.tap(Phone.root(screen), "Pause download");
    status(screen, "Download paused.");
    // A paused download stays in a ".part" file next to the final path, holding some but not all
    // of the bytes.
    File partial = new File(modelFile(model).getPath() + ".part");
    assertTrue(partial.length() > 0 && partial.length() < model.bytes());
    Phone.tap(Phone.root(screen), "Resume download");
    confirm();
    // Resuming finishes the file, and the checksum check then fails; both the .part file and the
    // final file are removed.
    status(screen, "The file did not match this model. Download a fresh copy.");
    assertFalse(partial.exists());
    assertFalse(modelFile(model).exists());

    // A leftover .part file found at launch lets the screen offer "Clear partial download".
    sized(partial, 1_000);
    screen = models();
    Phone.tap(Phone.root(screen), "Clear partial download");
    assertTrue(Phone.shows(Phone.root(screen), "Partial download cleared."));
    assertFalse(partial.exists());
    // The served file is deleted at the end so it does not stay in the server's directory.
    served.delete();
  }

  @Test public void removeModelDeletesTheFile() throws Exception {
    sized(modelFile(PhoneModelFiles.SMOL), PhoneModelFiles.SMOL.bytes());
    PhoneModelsActivity screen = models();
    Phone.tap(Phone.root(screen), "Remove model from Aero");
    // Removal asks for confirmation first; only after the confirmation is the file gone.
    confirm();
    assertTrue(Phone.shows(Phone.root(screen), "Model removed."));
    assertFalse(modelFile(PhoneModelFiles.SMOL).exists());
  }

  @Test public void sharedTextIsReviewedIntoTheDraft() {
    // Shared text is trimmed and has to be confirmed in a dialog before it becomes the draft.
    Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "  Plan my week  ");
    PhoneModelsActivity screen = models(share);
    confirm();
    assertEquals("Plan my week", prompt(screen).getText().toString());
    // 4001 characters is one over the 4000-character share limit, so the screen refuses it with a
    // toast.
    models(new Intent(share).putExtra(Intent.EXTRA_TEXT, "x".repeat(4_001)));
    assertEquals("Share a shorter excerpt, up to 4000 characters.", ShadowToast.getTextOfLatestToast());
  }

  @Test public void voiceDraftFillsThePrompt() {
    // A draft staged with the current elapsed time is picked up when the screen launches.
    LocketDraft.stageForModels("Summarise my notes", SystemClock.elapsedRealtime());
    assertEquals("Summarise my notes", prompt(models()).getText().toString());
    PhoneModelsActivity screen = models();
    // Drafts staged after launch are pulled in only when the user taps "Use a staged voice draft".
    LocketDraft.stageForModels("Second draft", SystemClock.elapsedRealtime());
    Phone.tap(Phone.root(screen), "Use a staged voice draft");
    assertEquals("Second draft", prompt(screen).getText().toString());
  }

  @Test public void latestReplyGoesToChatOrShareAndConversationClears() throws Exception {
    // Seeds history with one turn, so the latest reply is "Pack an umbrella.".
    new PhoneHistory(new File(app.getNoBackupFilesDir(), "phone-conversation.json"))
        .add(Collections.emptyList(), new PhoneThread.Turn("q", "Pack an umbrella.", "Aero", false));
    PhoneModelsActivity screen = models();
    Phone.tap(Phone.root(screen), "Share latest reply");
    // Sharing goes through a chooser, and the reply text sits in the wrapped intent's EXTRA_TEXT.
    Intent chooser = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("Pack an umbrella.", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    Phone.tap(Phone.root(screen), "Clear local conversation");
    confirm();
    assertTrue(Phone.shows(Phone.root(screen), "Local conversation cleared."));
    // Clearing the conversation deletes the history file itself, not just its entries.
    assertFalse(new File(app.getNoBackupFilesDir(), "phone-conversation.json").exists());

    new PhoneHistory(new File(app.getNoBackupFilesDir(), "phone-conversation.json"))
        .add(Collections.emptyList(), new PhoneThread.Turn("q", "Pack an umbrella.", "Aero", false));
    screen = models();
    Phone.tap(Phone.root(screen), "Bring latest reply into Aero");
    // "Bring latest reply into Aero" opens MainActivity and hands the reply over through
    // LocketDraft, where take returns it.
    assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    assertEquals("Pack an umbrella.", LocketDraft.take(SystemClock.elapsedRealtime()));
  }

  @Test public void threadWindowAppendAndReview() {
    List<PhoneThread.Turn> turns = new ArrayList<>();
    for (int i = 0; i < 9; i++) turns.add(new PhoneThread.Turn("q" + i, "a" + i, "m", false));
    // Nine turns plus a new prompt: the request keeps the last six pairs (q3..q8), 12 messages,
    // then the trimmed prompt as the 13th, and reports 3 pairs left out.
    PhoneThread.Request request = PhoneThread.request(turns, " next ");
    assertEquals(3, request.omittedPairs());
    assertEquals(13, request.messages().size());
    assertEquals("q3", request.messages().get(0));
    assertEquals("next", request.messages().get(12));
    // Blank prompts, prompts over 4000 characters and prompts with a NUL character are all
    // refused.
    for (String bad : new String[] {"  ", "x".repeat(4_001), "a\0b"})
      assertThrows(IllegalArgumentException.class, () -> PhoneThread.request(turns, bad));
    for (int i = 9; i < 25; i++) turns.add(new PhoneThread.Turn("q" + i, "a" + i, "m", false));
    // 25 turns plus one gives 26; append keeps the last 20, so q0..q5 are dropped and q6 comes
    // first.
    List<PhoneThread.Turn> kept = PhoneThread.append(turns, new PhoneThread.Turn("new", "b", "m", true));
    assertEquals(20, kept.size());
    assertEquals("q6", kept.get(0).prompt());
    // reviewedAnswer drops a closed <think> block and NUL characters, then trims; an unclosed
    // <think> leaves nothing.
    assertEquals("Done.", PhoneThread.reviewedAnswer("<think>plan</think>\0 Done. "));
    assertEquals("", PhoneThread.reviewedAnswer("<think>still thinking"));
    // The input is 3599 x's plus a two-char emoji, 3601 chars; the result keeps only the x's, so
    // the emoji is dropped whole rather than split.
    assertEquals(3_599, PhoneThread.reviewedAnswer("x".repeat(3_599) + "\uD83D\uDE00").length());
  }

  @Test public void historyComparesBeforeAppendingAndRefusesBadFiles() throws Exception {
    File file = new File(app.getNoBackupFilesDir(), "history-test.json");
    PhoneHistory history = new PhoneHistory(file);
    List<PhoneThread.Turn> one = history.add(Collections.emptyList(), new PhoneThread.Turn("q", "a", "m", false));
    // add checks the stored turns against the list it is given; the list here is empty but one
    // turn is stored, so it throws "changed" and the file keeps its old content.
    assertEquals("changed", assertThrows(IOException.class,
        () -> history.add(Collections.emptyList(), new PhoneThread.Turn("q2", "a2", "m", false))).getMessage());
    assertEquals(one, history.load());
    // load refuses text that is not JSON, a turn with an empty prompt, and 21 turns, one over the
    // cap.
    for (String bad : new String[] {"not json", "[{\"prompt\":\"\",\"answer\":\"a\",\"model\":\"m\"}]",
        "[" + String.join(",", Collections.nCopies(21, "{\"prompt\":\"q\",\"answer\":\"a\",\"model\":\"m\"}")) + "]"}) {
      Files.writeString(file.toPath(), bad);
      assertThrows(IOException.class, history::load);
    }
    history.clear();
    assertTrue(history.load().isEmpty());
  }

  /**
   * Lower-case hex SHA-256, the form that the Model checksums take in these tests.
   */
  private static String sha256(byte[] data) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
    return hex.toString();
  }

  @Test public void modelFilesInstallOnlyVerifiedBytes() throws Exception {
    byte[] data = "small model bytes".getBytes();
    PhoneModelFiles files = new PhoneModelFiles(new File(app.getNoBackupFilesDir(), "small-models"));
    PhoneModelFiles.Model right = new PhoneModelFiles.Model("small", "Small", "1 KB", data.length, sha256(data), "https://huggingface.co/t/small.gguf", 8, 0, 0);
    PhoneModelFiles.Model wrongHash = new PhoneModelFiles.Model("wrong", "Wrong", "1 KB", data.length, sha256(new byte[1]), right.url(), 8, 0, 0);
    PhoneModelFiles.Model smaller = new PhoneModelFiles.Model("smaller", "Smaller", "1 KB", data.length - 1, sha256(data), right.url(), 8, 0, 0);
    // The bytes are streamed in, checked against the declared size and hash, and only then
    // installed.
    files.install(right, new ByteArrayInputStream(data), () -> false, written -> { });
    assertTrue(files.ready(right));
    // A wrong hash and a declared size one byte short both fail as "checksum".
    assertEquals("checksum", assertThrows(IOException.class, () -> files.install(wrongHash, new ByteArrayInputStream(data), () -> false, w -> { })).getMessage());
    assertEquals("checksum", assertThrows(IOException.class, () -> files.install(smaller, new ByteArrayInputStream(data), () -> false, w -> { })).getMessage());
    PhoneModelFiles.Model other = new PhoneModelFiles.Model("other", "Other", "1 KB", data.length, sha256(data), right.url(), 8, 0, 0);
    // A cancel check that returns true aborts the install with "cancelled".
    assertEquals("cancelled", assertThrows(IOException.class, () -> files.install(other, new ByteArrayInputStream(data), () -> true, w -> { })).getMessage());
    assertFalse(files.ready(wrongHash) || files.ready(smaller) || files.ready(other));
    // After the failed and cancelled installs the directory holds only the one verified file; no
    // partial or rejected files remain.
    assertEquals(1, files.file(right).getParentFile().list().length);
  }

  @Test public void downloadResumesFromTheStandInAndChecksRangesAndHosts() throws Exception {
    byte[] data = new byte[300_000];
    new java.util.Random(7).nextBytes(data);
    // 300,000 seeded random bytes are served, so the checksum is real and the same on every run.
    File served = new File(AeroServer.files("huggingface.co"), "t/resume.gguf");
    served.getParentFile().mkdirs();
    Files.write(served.toPath(), data);
    PhoneModelFiles files = new PhoneModelFiles(new File(app.getNoBackupFilesDir(), "resume-models"));
    PhoneModelFiles.Model model = new PhoneModelFiles.Model("resume", "Resume", "300 KB", data.length, sha256(data), "https://huggingface.co/t/resume.gguf?download=true", 8, 0, 0);
    files.requireSpace(0);
    // The first 100,000 bytes are written as the partial file, so fetch should resume from there
    // instead of starting at zero.
    Files.write(files.partial(model).toPath(), java.util.Arrays.copyOf(data, 100_000));
    List<Long> progress = new ArrayList<>();
    // fetch takes a function that opens each URL; here it is a plain URL connection.
    PhoneModelDownload.fetch(files, model, () -> false, progress::add, url -> (HttpURLConnection) url.toURL().openConnection());
    assertTrue(files.ready(model));
    // The first progress report is already past the partial's length, which shows the download
    // resumed rather than starting over.
    assertTrue(progress.get(0) > 100_000);
    assertFalse(files.partial(model).exists());

    // A Content-Range is valid only if it starts at the requested offset, ends at total−1, states
    // the known total and uses the exact spacing; "bytes 400-999/1000" passes for offset 400 and
    // total 1000.
    assertTrue(PhoneModelDownload.validRange("bytes 400-999/1000", 400, 1000));
    for (String bad : new String[] {"bytes 400-998/1000", "bytes 0-999/1000", "bytes 400-999/*", "bytes  400-999/1000", null})
      assertFalse(PhoneModelDownload.validRange(bad, 400, 1000));
    for (String host : new String[] {"https://huggingface.co/a", "https://x.cdn.hf.co/a", "https://cdn-lfs.huggingface.co/a", "https://cas-bridge.xethub.hf.co/a"})
      assertTrue(host, PhoneModelDownload.isTrusted(URI.create(host)));
    // Refused: plain http, an explicit port, user info, a fragment, a look-alike host, and a bare
    // cdn.hf.co, even though a subdomain of it is accepted.
    for (String host : new String[] {"http://huggingface.co/a", "https://huggingface.co:443/a", "https://u@huggingface.co/a",
        "https://huggingface.co/a#f", "https://evilhuggingface.co/a", "https://cdn.hf.co/a"})
      assertFalse(host, PhoneModelDownload.isTrusted(URI.create(host)));
  }
}
