/*
 * Turns audio into an editable transcript from three sources: the phone microphone via
 * PhoneMic.record, a content-URI WAV parsed by LocketAudio.readWav, or bytes delivered by
 * LocketBle through receive. Each clip runs through LocketSpeech.transcribe on one background
 * thread. The job, operation, recordStop and queuedPcm fields are shared between the UI thread and
 * that worker. complete posts a result back only while its id still equals operation and the
 * screen is visible. onStop bumps operation, cancels work, zeroes pending audio and clears the
 * draft, so late results are dropped. The review buttons hand the edited text to LocketDraft,
 * schedule its expiry and navigate to another screen.
 */
package si.belnedex.aero;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.Process;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Turns a short clip from the phone microphone, a WAV file or a Locket into an editable transcript
 * that the user reviews before handing it to another screen.
 */
public final class LocketLabActivity extends Activity implements LocketBle.Listener {
    /**
     * Request codes shared by requestPermissions and startActivityForResult;
     * onRequestPermissionsResult and onActivityResult dispatch on them, so the three values must
     * stay distinct.
     */
    private static final int NEARBY = 41, WAV = 42, MICROPHONE = 43;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread means installs, recordings and transcriptions run one after another, never
     * in parallel; onDestroy shuts it down.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private LocketSpeech speech;
    private LocketBle ble;
    /**
     * visible is true only between onStart and onStop and gates every posted callback;
     * connectedOrPending mirrors what LocketBle reports through active().
     */
    private boolean visible, connectedOrPending;
    /**
     * Non-null while a background task owns the screen; it is cleared only by complete for the
     * current id, or by onStop.
     */
    private Future<?> job;
    /**
     * Non-null only during a phone recording; setting it true asks PhoneMic.record to finish, and
     * controls() turns the mic button into a stop button while it is set.
     */
    private AtomicBoolean recordStop;
    /**
     * Holds a Bluetooth clip until the worker claims it with getAndSet(null); whichever side takes
     * the array first is the one that zeroes it.
     */
    private AtomicReference<byte[]> queuedPcm;
    /**
     * Generation counter: each task takes ++operation as its id and onStop increments it too. For
     * example, a task started with id 5 is followed by onStop, which makes operation 6, so
     * complete(5, …) returns without touching the UI.
     */
    private int operation;
    private TextView note;
    private EditText draft;
    private Button install, connect, choose, mic, stage, local, alarm, copy;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        speech = new LocketSpeech(getFilesDir());
        AlarmUi ui = new AlarmUi(this);
        ui.start();
        ui.header("Voice", "Turn a short clip from this phone or a Locket into an editable draft.");

        LinearLayout sources = ui.card("Audio");
        install = ui.button(sources, "Install offline English speech · 41 MB", true, this::installSpeech);
        mic = ui.button(sources, "Record with this phone", true, this::recordPhone);
        choose = ui.button(sources, "Transcribe a WAV file", false, this::chooseWav);
        connect = ui.button(sources, "Connect Locket", false, this::connect);
        note = ui.label(sources, "Clips stay on this phone. For a development board, press button 3 before connecting.", 14, true);
        note.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        LinearLayout review = ui.card("Review transcript");
        draft = new EditText(this);
        draft.setTextColor(ui.ink);
        draft.setHintTextColor(ui.muted);
        draft.setHint("Your transcript");
        draft.setContentDescription("Editable Locket transcript");
        // Keep the transcript out of saved instance state.
        draft.setSaveEnabled(false);
        draft.setMinLines(3);
        draft.setMaxLines(6);
        draft.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Typed or pasted text beyond 4000 characters is rejected by the filter.
        draft.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4000)});
        review.addView(draft);
        stage = ui.button(review, "Bring draft into Aero", true, this::stageDraft);
        // Phone models are only offered on 64-bit devices.
        local = ui.button(review, "Use with Phone Models", false, this::stageForModels);
        local.setVisibility(Process.is64Bit() ? View.VISIBLE : View.GONE);
        alarm = ui.button(review, "Set a phone alarm", false, this::stageForAlarm);
        copy = ui.button(review, "Copy transcript", false, this::copyDraft);
        ui.button(review, "Discard transcript", false, () -> { draft.setText(""); status("Transcript discarded."); });

        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist from Android 12, so ble stays null below it;
        // controls() then disables the connect button and labels it with that requirement.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ble = new LocketBle(this, this);
        PhoneNav.attach(ui, PhoneNav.Screen.VOICE);
        controls();
    }

    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
    }

    @Override
    protected void onStop() {
        visible = false;
        // Invalidates any result still in flight before the state it would touch is cleared.
        operation++;
        Future<?> activeJob = job;
        if (activeJob != null) activeJob.cancel(true);
        AtomicBoolean activeRecording = recordStop;
        if (activeRecording != null) activeRecording.set(true);
        recordStop = null;
        job = null;
        AtomicReference<byte[]> pending = queuedPcm;
        // getAndSet(null) races fairly with the worker's own claim: if the worker has not taken
        // the clip yet it will find null, and this side zeroes the array.
        byte[] abandoned = pending == null ? null : pending.getAndSet(null);
        queuedPcm = null;
        if (abandoned != null) Arrays.fill(abandoned, (byte) 0);
        if (ble != null) ble.stop(null);
        // Leaves no transcript on screen once the activity is hidden.
        if (draft != null) draft.setText("");
        controls();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        work.shutdownNow();
        super.onDestroy();
    }

    /**
     * Recomputes every button from job, recordStop, connectedOrPending and speech.installed();
     * call it after any of them changes.
     */
    private void controls() {
        boolean busy = job != null;
        boolean installed = speech.installed();
        install.setVisibility(installed ? View.GONE : View.VISIBLE);
        install.setEnabled(!busy);
        // Disconnect stays possible while busy. For example, with job set and connectedOrPending
        // true the button is enabled; with job set and not connected it is disabled.
        connect.setEnabled(ble != null && (connectedOrPending || (installed && !busy)));
        connect.setText(ble == null ? "Locket pairing needs Android 12" : connectedOrPending
                ? "Disconnect Locket" : "Connect Locket");
        choose.setEnabled(installed && !busy && !connectedOrPending);
        // Enabled during a recording even though job is set, so the same button can stop it.
        mic.setEnabled(recordStop != null || (installed && !busy && !connectedOrPending));
        mic.setText(recordStop == null ? "Record with this phone" : "Stop recording");
        stage.setEnabled(!busy);
        local.setEnabled(!busy);
        copy.setEnabled(!busy);
        alarm.setEnabled(!busy);
    }

    @Override public void status(String value) { note.setText(value); }

    /**
     * LocketBle callback; a true value blocks the phone microphone and WAV sources until the link
     * ends.
     */
    @Override public void active(boolean value) {
        connectedOrPending = value;
        controls();
    }

    private void connect() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ble == null) return;
        if (connectedOrPending) {
            ble.stop("Disconnected. Any incomplete clip was discarded.");
        } else if (!LocketBle.permitted(this)) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT}, NEARBY);
        } else {
            ble.start();
        }
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Retries the recording only if the user granted access while the screen was still
        // visible.
        if (request == MICROPHONE && visible) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) recordPhone();
            else status("Allow the microphone to record here. You can still use a WAV file.");
            return;
        }
        if (request != NEARBY || !visible || Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ble == null) return;
        if (LocketBle.permitted(this)) ble.start();
        else status("Nearby-device permission is required for Bluetooth capture. You can still transcribe a WAV.");
    }

    private void recordPhone() {
        // A second tap ends the recording; the clip captured so far is still transcribed.
        AtomicBoolean activeStop = recordStop;
        if (activeStop != null) {
            // A second tap ends the recording; the clip captured so far is still transcribed.
            activeStop.set(true);
            status("Finishing the clip…");
            return;
        }
        // Each guard mirrors a condition in controls(), so a stale tap or a permission callback
        // cannot start a second job.
        if (!visible || job != null || connectedOrPending || !speech.installed()) return;
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MICROPHONE);
            return;
        }
        final AtomicBoolean stopped = new AtomicBoolean();
        recordStop = stopped;
        final int id = ++operation;
        status("Opening the phone microphone…");
        job = work.submit(() -> {
            String text = "The phone could not record or transcribe. Check microphone permission and try again.";
            String transcript = null;
            byte[] pcm = null;
            try {
                // record polls stopped::get; the callback it receives posts a status update that
                // shows only if this recording is still current and not already stopped.
                pcm = PhoneMic.record(this, stopped::get, () -> mainHandler.post(() -> {
                    if (visible && id == operation && !stopped.get()) {
                        status("Recording · tap Stop recording, or speak for up to 15 seconds.");
                    }
                }));
                // Once recording returns, clearing recordStop on the main thread reverts the mic
                // button, while job stays set until transcription ends.
                mainHandler.post(() -> {
                    if (visible && id == operation) {
                        recordStop = null;
                        status("Transcribing on this phone…");
                        controls();
                    }
                });
                // Clips under 3200 bytes skip transcription entirely.
                if (pcm.length < 3200) text = "That clip was too short. Try again.";
                else {
                    transcript = speech.transcribe(pcm);
                    text = transcript.isEmpty() ? "No words recognised. Try a clear, short clip."
                            : "Review the transcript before sending it anywhere.";
                    // A null transcript makes complete keep whatever draft is already shown.
                    if (transcript.isEmpty()) transcript = null;
                }
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag that cancel(true) in onStop raised.
                Thread.currentThread().interrupt();
                text = "Recording stopped.";
            } catch (LinkageError | Exception ignored) { }
            finally { if (pcm != null) Arrays.fill(pcm, (byte) 0); }
            // Reached on success and failure alike, so job is always released for the current id.
            complete(id, transcript, text);
        });
        controls();
    }

    private void installSpeech() {
        if (job != null) return;
        int id = ++operation;
        status("Downloading and verifying the offline speech model…");
        // An IOException leaves the model uninstalled and only changes the status; the draft is
        // untouched.
        job = work.submit(() -> {
            String text;
            try {
                speech.install();
                text = "Offline English speech is ready.";
            } catch (IOException ignored) {
                text = "Installation did not finish. Check your connection and available storage, then try again.";
            }
            complete(id, null, text);
        });
        controls();
    }

    private void chooseWav() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("audio/*");
        // Devices without any GET_CONTENT handler report it instead of crashing.
        try { startActivityForResult(intent, WAV); } catch (ActivityNotFoundException e) {
            status("No file picker is available.");
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == WAV && result == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            // Only content URIs from the picker are read; any other scheme is refused before a job
            // starts.
            if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                status("Choose a WAV from the system file picker.");
                return;
            }
            transcribe(null, uri);
        }
    }

    @Override
    public void receive(byte[] pcm) { transcribe(pcm, null); }

    private void transcribe(byte[] pcm, Uri uri) {
        // A rejected Bluetooth clip is wiped at once because no worker will ever claim it.
        if (job != null || !speech.installed()) {
            if (pcm != null) Arrays.fill(pcm, (byte) 0);
            status("A clip is already in progress or the speech model is unavailable.");
            return;
        }
        int id = ++operation;
        status("Transcribing on this phone…");
        AtomicReference<byte[]> pendingPcm = queuedPcm = new AtomicReference<>(pcm);
        job = work.submit(() -> {
            // The fallback message depends on the source: WAV failures describe the accepted
            // format.
            String text = uri == null ? "This clip could not be transcribed."
                    : "Choose a 16 kHz, 16-bit mono WAV up to 15 seconds and check that offline speech is installed.";
            String transcript = null;
            // The worker claims the buffer; it is null here if onStop already took and wiped it.
            byte[] ownedPcm = pendingPcm.getAndSet(null);
            try {
                if (uri != null) {
                    try (InputStream in = getContentResolver().openInputStream(uri)) {
                        if (in == null) throw new IOException("Cannot open WAV");
                        ownedPcm = LocketAudio.readWav(in);
                    }
                }
                transcript = speech.transcribe(ownedPcm);
                text = transcript.isEmpty() ? "No words recognised. Try a clear, short clip."
                        : "Review the transcript before bringing it into Aero.";
                if (transcript.isEmpty()) transcript = null;
            } catch (LinkageError | Exception ignored) {
                // The failure is reported only through the generic status message.
            } finally {
                if (ownedPcm != null) Arrays.fill(ownedPcm, (byte) 0);
            }
            complete(id, transcript, text);
        });
        controls();
    }

    /**
     * Runs on the main thread; a null text leaves the draft as it is, but the status and buttons
     * always update.
     */
    private void complete(int id, String text, String status) {
        mainHandler.post(() -> {
            // Results from superseded or hidden operations are dropped without touching any field.
            if (id != operation || !visible) return;
            job = null;
            queuedPcm = null;
            recordStop = null;
            if (text != null) draft.setText(text);
            status(status);
            controls();
        });
    }

    private void stageDraft() {
        // stage returns false when it declines the text, and nothing is staged.
        if (!LocketDraft.stage(draft.getText().toString(), SystemClock.elapsedRealtime())) {
            status("Add a transcript first.");
            return;
        }
        // Expires the staged draft 120005 ms later, just past the two minutes the toast promises.
        mainHandler.postDelayed(() -> LocketDraft.expire(SystemClock.elapsedRealtime()), 120_005L);
        Toast.makeText(this, "Choose Add phone draft in Chat within two minutes.",
                Toast.LENGTH_LONG).show();
        PhoneNav.go(this, PhoneNav.Screen.CHAT);
    }

    private void stageForModels() {
        // Same staging and two-minute expiry as stageDraft, but the target is the models screen.
        if (!LocketDraft.stageForModels(draft.getText().toString(), SystemClock.elapsedRealtime())) {
            status("Add a transcript first.");
            return;
        }
        mainHandler.postDelayed(() -> LocketDraft.expire(SystemClock.elapsedRealtime()), 120_005L);
        PhoneNav.go(this, PhoneNav.Screen.MODELS);
    }

    private void stageForAlarm() {
        // Same pattern, targeting the alarms screen.
        if (!LocketDraft.stageForAlarm(draft.getText().toString(), SystemClock.elapsedRealtime())) {
            status("Add a transcript first.");
            return;
        }
        mainHandler.postDelayed(() -> LocketDraft.expire(SystemClock.elapsedRealtime()), 120_005L);
        PhoneNav.go(this, PhoneNav.Screen.ALARMS);
    }

    private void copyDraft() {
        // Whitespace-only drafts count as empty and are not copied.
        String text = draft.getText().toString().trim();
        if (text.isEmpty()) {
            status("Add a transcript first.");
            return;
        }
        ClipboardManager clipboard = getSystemService(ClipboardManager.class);
        // Without a clipboard service the copy is skipped silently.
        if (clipboard == null) return;
        ClipData clip = ClipData.newPlainText("Aero Locket transcript", text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Mark the clip as sensitive so the system does not preview its content.
            PersistableBundle extras = new PersistableBundle();
            extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(extras);
        }
        clipboard.setPrimaryClip(clip);
        status("Transcript copied. Paste it into Aero to review.");
    }
}
