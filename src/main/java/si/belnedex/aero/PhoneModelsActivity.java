/*
 * Runs the screen where a user downloads or imports an on-device chat model and then chats with it
 * offline. onCreate builds the views and restores the chosen model, and onStart reloads the saved
 * conversation. Each long task (a network download, a file import or a generation) runs on the
 * single background executor and posts its result back through the main-thread handler. A shared
 * operation counter is bumped when a task starts and in onStop, so stale results are dropped. The
 * busy state, meaning a running job or an import, gates the controls through updateControls.
 */
package si.belnedex.aero;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

/** Native offline chat managed as one verified file per explicitly selected model. */
public final class PhoneModelsActivity extends Activity {
    /**
     * Request code checked in onActivityResult so only the file-picker result starts an import.
     */
    private static final int PICK_MODEL = 53;

    /**
     * Main-thread handler that workers post their results through; shareReply also schedules the
     * staged-draft expiry on it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so a setup task and a generation queue behind each other instead of
     * running together; it is shut down in onDestroy.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    /**
     * True only in a 64-bit process where PhoneEngine reports itself available; computed once in
     * onCreate and used to hide or disable every model control.
     */
    private boolean supported;
    private PhoneModelFiles files;
    /**
     * Selected model, persisted in preferences under "model"; any stored value other than
     * "deepseek", including the empty default, falls back to SMOL.
     */
    private PhoneModelFiles.Model model;
    /**
     * Model whose file-picker request is still outstanding; saved in instance state so the result
     * can still be applied if the activity is recreated while the picker is open.
     */
    private PhoneModelFiles.Model picking;
    /**
     * Non-null while a generation runs; together with importing it defines busy().
     */
    private PhoneEngine.Job generation;
    /**
     * Stop flag handed to the running generation worker; clearing this field does not affect the
     * worker, which keeps its own reference.
     */
    private AtomicBoolean generationStop;
    /**
     * Stop flag polled by the running download or import; onStop and the setup completion clear
     * the field.
     */
    private AtomicBoolean importStop;
    private PhoneHistory history;
    /**
     * In-memory copy of the saved turns, replaced on each load, add or clear and rendered by
     * updateThread.
     */
    private List<PhoneThread.Turn> turns = new ArrayList<>();
    /**
     * True between onStart and onStop; generation results arriving while it is false are
     * discarded.
     */
    private boolean visible;
    private boolean importing;
    /**
     * Chooses between rendering every turn and only the last three.
     */
    private boolean showAll;
    /**
     * Sequence number for background work. Example: a download starts with 1, the user leaves so
     * onStop makes it 2, and the download's completion, carrying 1, returns without touching the
     * views.
     */
    private int operation;

    private Button small;
    private Button deep;
    private Button download;
    private Button install;
    private Button discardDownload;
    private Button remove;
    private Button stopSetup;
    private Button run;
    private Button share;
    private Button shareOutside;
    private Button clear;
    private Button earlier;
    private Button stop;
    private Button claim;
    private TextView transcript;
    private TextView status;
    private TextView modelStatus;
    private TextView setupStatus;
    private EditText prompt;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Both the model files and the conversation live in the no-backup directory.
        files = new PhoneModelFiles(new File(getNoBackupFilesDir(), "phone-models"));
        history = new PhoneHistory(new File(getNoBackupFilesDir(), "phone-conversation.json"));
        String savedModel = getPreferences(MODE_PRIVATE).getString("model", "");
        model = "deepseek".equals(savedModel) ? PhoneModelFiles.DEEPSEEK : PhoneModelFiles.SMOL;
        // Picking is restored only when a picker result may still arrive for a recreated activity.
        if (saved != null && saved.containsKey("picking")) {
            picking = "deepseek".equals(saved.getString("picking"))
                    ? PhoneModelFiles.DEEPSEEK : PhoneModelFiles.SMOL;
        }
        supported = Process.is64Bit() && PhoneEngine.available();

        // This local AlarmUi shadows the handler field named ui for the rest of onCreate.
        AlarmUi ui = new AlarmUi(this);
        ui.start();
        ui.header("Phone Models", "Chat with Aero offline. Your conversation stays on this phone.");

        LinearLayout modelCard = ui.card("Choose a download");
        small = ui.button(modelCard, "", false, () -> select(PhoneModelFiles.SMOL));
        deep = ui.button(modelCard, "", false, () -> select(PhoneModelFiles.DEEPSEEK));
        modelStatus = ui.label(modelCard, "", 14, true);
        download = ui.button(modelCard, "Download model", true, this::confirmDownload);
        install = ui.button(modelCard, "Use a model file I already have", false, this::pickModel);
        discardDownload = ui.button(modelCard, "Clear partial download", false, this::discardPartial);
        remove = ui.button(modelCard, "Remove model from Aero", false, this::removeModel);
        stopSetup = ui.button(modelCard, "Pause setup", false, this::cancelSetup);
        setupStatus = ui.label(modelCard, "", 14, true);
        // A polite live region lets screen readers announce setup progress as the text changes.
        setupStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        LinearLayout card = ui.card("Chat with Aero");
        transcript = ui.label(card, "", 15, false);
        transcript.setTextIsSelectable(true);
        earlier = ui.button(card, "Show earlier messages", false, () -> {
            showAll = !showAll;
            updateThread();
        });
        prompt = new EditText(this);
        prompt.setTextColor(ui.ink);
        prompt.setHintTextColor(ui.muted);
        prompt.setHint("Write a message");
        prompt.setContentDescription("Local message");
        // View-state saving is turned off, so the draft is not brought back by the framework;
        // drafts come from typing, shared text or a staged voice draft.
        prompt.setSaveEnabled(false);
        prompt.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        prompt.setMinLines(3);
        prompt.setMaxLines(7);
        // Caps typed input at PROMPT_LIMIT, the same limit reviewSharedText applies to shared
        // text.
        prompt.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(PhoneThread.PROMPT_LIMIT)});
        card.addView(prompt);
        claim = ui.button(card, "Use a staged voice draft", false, this::useVoiceDraft);
        run = ui.button(card, "Run on this phone", true, this::generate);
        stop = ui.button(card, "Stop", false, this::cancel);
        status = ui.label(card, "", 14, true);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        share = ui.button(card, "Bring latest reply into Aero", false, this::shareReply);
        shareOutside = ui.button(card, "Share latest reply", false, this::shareExternally);
        clear = ui.button(card, "Clear local conversation", false, this::clearThread);
        PhoneNav.attach(ui, PhoneNav.Screen.MODELS);
        updateThread();
        updateControls();
        // Only on a fresh creation, so a recreated activity does not offer the same shared text
        // again.
        if (saved == null) reviewSharedText(getIntent());
    }

    /**
     * Accepts only a plain-text ACTION_SEND. Text longer than PROMPT_LIMIT is rejected whole
     * rather than truncated, and the trimmed text is shown in a dialog before it can become the
     * draft.
     */
    private void reviewSharedText(Intent intent) {
        if (!Intent.ACTION_SEND.equals(intent.getAction())
                || !"text/plain".equals(intent.getType())) return;
        CharSequence raw = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (raw == null) return;
        if (raw.length() > PhoneThread.PROMPT_LIMIT) {
            Toast.makeText(this, "Share a shorter excerpt, up to 4000 characters.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        String draft = raw.toString().trim();
        if (draft.isEmpty()) return;

        new AlertDialog.Builder(this)
                .setTitle("Review shared text")
                .setMessage(draft)
                .setNegativeButton("Discard", (d, which) -> {})
                .setPositiveButton("Use as draft", (d, which) -> {
                    // Busy is checked at tap time because a job may have started while the dialog
                    // was open.
                    if (busy()) return;
                    // A non-empty draft needs a second confirmation before it is overwritten.
                    if (prompt.getText().length() != 0) {
                        new AlertDialog.Builder(this)
                                .setTitle("Replace the current draft?")
                                .setNegativeButton("Keep current", (inner, answer) -> {})
                                .setPositiveButton("Replace", (inner, answer) -> putSharedDraft(draft))
                                .show();
                        return;
                    }
                    putSharedDraft(draft);
                }).show();
    }

    private void putSharedDraft(String draft) {
        // Checked again because the replace dialog can be answered after a job has started; the
        // cursor is moved to the end of the inserted text.
        if (busy()) return;
        prompt.setText(draft);
        prompt.setSelection(prompt.length());
        prompt.requestFocus();
        status.setText("Shared text added. Edit the draft or run Aero on this phone.");
    }

    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
        // History is reloaded on every start; if the read fails, turns keep their previous value
        // and the user is pointed to clearing it.
        try {
            turns = history.load();
            updateThread();
        } catch (IOException ignored) {
            status.setText("Local history could not be read. You can clear it from this screen.");
        }
        // A staged voice draft is pulled only when models are supported and the prompt is empty,
        // so typed text is never overwritten.
        if (supported && prompt.getText().length() == 0) {
            String draft = LocketDraft.takeForModels(SystemClock.elapsedRealtime());
            if (!draft.isEmpty()) {
                prompt.setText(draft);
                status.setText("Voice draft added. Review it before running the model.");
            }
        }
        updateControls();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the pending picker model is saved here; the selected model already lives in
        // preferences.
        if (picking != null) outState.putString("picking", picking.id());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        // Leaving the screen bumps operation so every in-flight result is dropped, sets both stop
        // flags and cancels the engine job. It also clears the busy state so the controls are
        // usable on return.
        visible = false;
        operation++;
        if (importStop != null) importStop.set(true);
        if (generationStop != null) generationStop.set(true);
        generationStop = null;
        importStop = null;
        if (generation != null) generation.cancel();
        generation = null;
        importing = false;
        if (status != null) status.setText("");
        if (setupStatus != null) setupStatus.setText("");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Queued tasks may still finish, but no new work is accepted.
        work.shutdown();
        super.onDestroy();
    }

    private boolean busy() {
        return generation != null || importing;
    }

    private void select(PhoneModelFiles.Model selected) {
        // The selection cannot change mid-task because workers captured the model they were
        // started with; the choice is written asynchronously with apply.
        if (busy()) return;
        model = selected;
        getPreferences(MODE_PRIVATE).edit().putString("model", model.id()).apply();
        // Clears the previous model's setup message so it is not shown against the new one.
        setupStatus.setText("");
        updateControls();
    }

    /**
     * Single place that derives every control's text, visibility and enabled state from supported,
     * the ready file, busy and the partial-download length. Example: supported, not ready, no
     * partial file and idle shows "Download <size>", hides Clear partial download and disables
     * Run.
     */
    private void updateControls() {
        boolean ready = files.ready(model);
        boolean idle = !busy();
        long partialBytes = files.partial(model).length();
        small.setText(label(PhoneModelFiles.SMOL));
        deep.setText(label(PhoneModelFiles.DEEPSEEK));
        // Each selection button is disabled for the model that is already selected.
        small.setEnabled(supported && idle && model != PhoneModelFiles.SMOL);
        deep.setEnabled(supported && idle && model != PhoneModelFiles.DEEPSEEK);

        String text;
        if (!supported) {
            text = "Local models need the 64-bit Aero runtime. You can use Aero Local on your computer.";
        } else if (ready) {
            text = model.name() + " is installed. Switching models keeps this local thread.";
        } else {
            text = model.name() + " · " + model.size()
                    + ". Aero verifies the model before using it."
                    + (partialBytes > 0 ? " Part of the download is saved on this phone." : "");
        }
        modelStatus.setText(text);
        // Download and install are hidden during an import and once the model file is ready.
        download.setVisibility(supported && !ready && !importing ? View.VISIBLE : View.GONE);
        install.setVisibility(supported && !ready && !importing ? View.VISIBLE : View.GONE);
        remove.setVisibility(supported && ready ? View.VISIBLE : View.GONE);
        discardDownload.setVisibility(supported && !ready
                && partialBytes > 0 && idle ? View.VISIBLE : View.GONE);
        download.setText(partialBytes > 0 ? "Resume download"
                : "Download " + model.size());
        download.setEnabled(idle);
        install.setEnabled(idle);
        remove.setEnabled(idle);
        run.setEnabled(supported && ready && idle);
        prompt.setEnabled(supported && idle);
        claim.setEnabled(supported && idle);
        stop.setVisibility(generation != null ? View.VISIBLE : View.GONE);
        stopSetup.setVisibility(importing ? View.VISIBLE : View.GONE);
        // Enabled only until a stop has been requested, so the pause cannot be pressed twice.
        stopSetup.setEnabled(importing && importStop != null && !importStop.get());
        setupStatus.setVisibility(setupStatus.length() > 0 ? View.VISIBLE : View.GONE);
        share.setEnabled(idle && !turns.isEmpty());
        shareOutside.setEnabled(idle && !turns.isEmpty());
        clear.setEnabled(idle);
    }

    private String label(PhoneModelFiles.Model candidate) {
        // Example: a ready, selected model reads "<name> · installed · selected"; an absent one
        // shows its size instead.
        return candidate.name() + " · "
                + (files.ready(candidate) ? "installed" : candidate.size())
                + (candidate == model ? " · selected" : "");
    }

    private void updateThread() {
        // Example: five turns with showAll false gives first = 2, so turns 2, 3 and 4 are shown;
        // the toggle button appears only when there are more than three turns.
        int first = showAll ? 0 : Math.max(0, turns.size() - 3);
        StringBuilder text = new StringBuilder();
        for (int index = first; index < turns.size(); index++) {
            PhoneThread.Turn turn = turns.get(index);
            if (text.length() > 0) text.append("\n\n");
            text.append("You\n").append(turn.prompt())
                    .append("\n\n").append(turn.model());
            if (turn.limited()) text.append(" · stopped at length limit");
            text.append("\n").append(turn.answer());
        }
        transcript.setText(text.length() == 0
                ? "Up to 20 exchanges are kept on this device. Recent exchanges can carry across model switches."
                : text.toString());
        earlier.setText(showAll ? "Show only recent messages" : "Show earlier messages");
        earlier.setVisibility(turns.size() > 3
                ? View.VISIBLE : View.GONE);
    }

    private void confirmDownload() {
        // The model and network are captured before the dialog so changes made while it is open
        // are caught on confirm.
        if (busy()) return;
        PhoneModelFiles.Model requested = model;
        Network network = unmeteredNetwork();
        if (network == null) {
            modelMessage("Connect to an unmetered network, such as Wi-Fi, to download a model.");
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Download " + requested.name() + "?")
                .setMessage("Up to " + requested.size()
                        + " from Hugging Face over an unmetered connection. Aero stores one verified copy. You can leave and resume later.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Download", (dialog, which) -> {
                    // The network is checked again on confirm, and the download is refused if the
                    // active unmetered network is no longer the same one.
                    if (!network.equals(unmeteredNetwork())) {
                        modelMessage("The network changed. Check your connection and try again.");
                        return;
                    }
                    startSetup(requested, null, network);
                }).show();
    }

    /**
     * Returns the active network only when it has the NOT_METERED capability, and null when there
     * is no manager, no active network or no capabilities.
     */
    private Network unmeteredNetwork() {
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        Network active = manager == null ? null : manager.getActiveNetwork();
        NetworkCapabilities capabilities = active == null
                ? null : manager.getNetworkCapabilities(active);
        if (capabilities == null
                || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) {
            return null;
        }
        return active;
    }

    private void discardPartial() {
        if (busy()) return;
        // A failed discard is reported as a download still closing, and the controls are refreshed
        // either way.
        try {
            files.discardPartial(model);
            modelMessage("Partial download cleared.");
        } catch (IOException ignored) {
            modelMessage("The download is still closing. Try again in a moment.");
        }
        updateControls();
    }

    private void pickModel() {
        // The model is recorded now because the picker result arrives later; any MIME type is
        // allowed, limited to local documents.
        picking = model;
        Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        try {
            startActivityForResult(request, PICK_MODEL);
        } catch (ActivityNotFoundException ignored) {
            picking = null;
            modelMessage("The system file picker is unavailable.");
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != PICK_MODEL) return;
        // Picking is cleared before the checks so a stale value cannot be reused by a later
        // result.
        PhoneModelFiles.Model requested = picking;
        picking = null;
        if (requested == null || result != RESULT_OK || data == null || data.getData() == null
                || busy()) return;
        Uri source = data.getData();
        if (!ContentResolver.SCHEME_CONTENT.equals(source.getScheme())) {
            modelMessage("Choose the downloaded GGUF from the system file picker.");
            return;
        }
        startSetup(requested, source, null);
    }

    private void startSetup(PhoneModelFiles.Model selected, Uri source,
                            Network network) {
        // Callers pass either a source URI for an import or a network for a download, never both.
        // The deadline is 30 minutes for a download and 3 minutes for an import from now.
        int request = ++operation;
        boolean fromNetwork = source == null;
        long deadline = SystemClock.elapsedRealtime()
                + (fromNetwork ? 30 * 60_000L : 3 * 60_000L);
        AtomicBoolean stopRequested = new AtomicBoolean();
        importStop = stopRequested;
        stopSetup.setText(fromNetwork ? "Pause download" : "Stop import");
        importing = true;
        modelMessage(fromNetwork ? "Opening the model download…" : "Checking the model file…");
        updateControls();

        work.execute(() -> {
            // Single-element arrays act as mutable holders because the lambdas can only capture
            // effectively final locals.
            int[] reportedPercent = new int[] {-1};
            long[] nextNetworkCheck = new long[] {0};
            boolean[] networkChanged = new boolean[] {false};
            // Stops on request, at the deadline, or once the unmetered network is lost.
            BooleanSupplier stopped = () -> {
                long now = SystemClock.elapsedRealtime();
                // The network check runs at most once per 1,500 ms, and once a change is seen
                // networkChanged stays true for the rest of the task.
                if (network != null && now >= nextNetworkCheck[0]) {
                    nextNetworkCheck[0] = now + 1_500;
                    networkChanged[0] |= !network.equals(unmeteredNetwork());
                }
                return stopRequested.get() || now >= deadline || networkChanged[0];
            };
            LongConsumer progress = copied -> {
                // Example: 512 of 1024 bytes copied gives 50; updates are posted only when the
                // whole percentage changes, and 100 switches the message to verification.
                int percent = (int) (copied * 100 / selected.bytes());
                if (percent == reportedPercent[0]) return;
                reportedPercent[0] = percent;
                ui.post(() -> {
                    // Progress is shown only while visible and while this task is still the
                    // current operation.
                    if (visible && request == operation) {
                        modelMessage(percent == 100 ? "Verifying the model…"
                                : (fromNetwork ? "Downloading · " : "Checking model file · ")
                                + percent + "%");
                    }
                });
            };
            String result;
            try {
                if (network != null) {
                    PhoneModelDownload.fetch(files, selected, stopped, progress,
                            url -> (HttpURLConnection) network.openConnection(url.toURL()));
                } else {
                    // Try-with-resources closes the picked file's stream whether install finishes
                    // or throws.
                    try (InputStream input = getContentResolver().openInputStream(source)) {
                        files.install(selected, input, stopped, progress);
                    }
                }
                result = selected.name() + " is ready for offline use.";
            } catch (IOException | SecurityException caught) {
                // The exception message serves as a code. Checksum, storage and busy are matched
                // first, then a lost network, and then for downloads the partial file length
                // decides between a resumable pause and a failed start.
                String code = caught.getMessage();
                result = "checksum".equals(code)
                        ? "The file did not match this model. Download a fresh copy."
                        : "storage".equals(code)
                        ? "Free up storage for this model, then try again."
                        : "busy".equals(code)
                        ? "Another model setup is still closing. Try again in a moment."
                        : networkChanged[0]
                        ? "Download paused. Reconnect to an unmetered network to continue."
                        : fromNetwork
                        ? (files.partial(selected).length() > 0
                        ? "Download paused. Reconnect and tap Resume download."
                        : "Download could not start. Check your connection and try again.")
                        : "Import did not finish. Choose a complete local file and try again.";
            }
            String finished = result;
            ui.post(() -> {
                // Stale results are dropped; a user stop overrides the message unless the model
                // nonetheless became ready.
                if (request != operation) return;
                importing = false;
                importStop = null;
                String shown = finished;
                if (stopRequested.get() && !files.ready(selected)) {
                    shown = fromNetwork ? "Download paused." : "Model import stopped.";
                }
                modelMessage(shown);
                updateControls();
            });
        });
    }

    private void removeModel() {
        // The model is captured before the dialog; the remove button is only enabled while idle.
        PhoneModelFiles.Model selected = model;
        new AlertDialog.Builder(this)
                .setTitle("Remove this model?")
                .setMessage("Aero’s model copy will be removed. Your conversation stays here.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Remove", (dialog, which) -> {
                    try {
                        files.remove(selected);
                        modelMessage("Model removed.");
                    } catch (IOException ignored) {
                        modelMessage("The model could not be removed.");
                    }
                    updateControls();
                }).show();
    }

    private void generate() {
        // Runs only when supported, idle and the selected model's file is ready, and then only if
        // memory meets the model's total and available thresholds.
        if (!supported || busy() || !files.ready(model)) return;
        ActivityManager manager = getSystemService(ActivityManager.class);
        if (manager != null) {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(info);
            if (info.lowMemory || info.totalMem < model.minMemory()
                    || info.availMem < model.minAvailable()) {
                status.setText("This phone is short on memory for this model. Close other apps or try Aero Compact.");
                return;
            }
        }
        String question = prompt.getText().toString().trim();
        List<PhoneThread.Turn> existing = null;
        PhoneThread.Request request;
        try {
            // History is reloaded from disk so the request is built on what is persisted.
            // IllegalArgumentException from PhoneThread.request is treated as an empty or unusable
            // message.
            existing = history.load();
            request = PhoneThread.request(existing, question);
        } catch (IOException ignored) {
            status.setText("Clear unreadable local history before starting a new conversation.");
            return;
        } catch (IllegalArgumentException ignored) {
            status.setText("Write a short message first.");
            return;
        }

        PhoneModelFiles.Model source = model;
        PhoneEngine.Job job;
        try {
            // Job creation can throw before any state changes, so nothing needs to be rolled back
            // on failure.
            job = new PhoneEngine.Job();
        } catch (IllegalStateException unavailable) {
            status.setText("The phone model engine could not start.");
            return;
        }
        // Busy state is set only after every check has passed.
        int requestId = ++operation;
        AtomicBoolean stopping = new AtomicBoolean();
        generationStop = stopping;
        generation = job;
        status.setText("Running " + source.name() + " on this phone…");
        updateControls();

        // The history the request was built from is the base the new turn is appended to.
        List<PhoneThread.Turn> committedHistory = existing;
        work.execute(() -> {
            // Try-with-resources closes the job after run returns or throws.
            try (PhoneEngine.Job closing = job) {
                PhoneEngine.Answer completed = job.run(files.file(source), request.messages(),
                        source.maxTokens(), PhoneThread.ACTIVE_PAIRS);
                // An empty reviewed answer is treated as no reply, and the draft is kept.
                String reviewed = PhoneThread.reviewedAnswer(completed.text());
                ui.post(() -> {
                    // When stale or hidden, the result is dropped; onStop has already reset the
                    // generation fields.
                    if (requestId != operation || !visible) return;
                    generation = null;
                    generationStop = null;
                    // A stop request wins even if the engine returned a complete answer.
                    if (stopping.get()) {
                        status.setText("Stopped. Your draft is still here.");
                    } else if (reviewed.isEmpty()) {
                        status.setText("The model did not finish a reply. Your draft is still here.");
                    } else {
                        try {
                            turns = history.add(committedHistory,
                                    new PhoneThread.Turn(question, reviewed,
                                            source.name(), completed.reachedLimit()));
                            // The draft is cleared only after the turn has been saved.
                            prompt.setText("");
                            updateThread();
                            // Pairs left out when the request was built and pairs the engine
                            // dropped are both counted in the notice.
                            int omitted = request.omittedPairs() + completed.omittedPairs();
                            status.setText(omitted == 0
                                    ? "Reply saved on this phone."
                                    : "Reply saved here. Older exchanges stayed out of this request.");
                        } catch (IOException ignored) {
                            status.setText("The conversation could not be saved. Your draft is still here.");
                        }
                    }
                    updateControls();
                });
            } catch (IllegalStateException | LinkageError failure) {
                // String.valueOf turns a null message into "null", which falls to the default
                // message.
                String code = String.valueOf(failure.getMessage());
                String message;
                switch (code) {
                    case "cancelled":
                        message = "Stopped. Your draft is still here.";
                        break;
                    case "context":
                        message = "This message is too long for the phone model. Trim the draft and try again.";
                        break;
                    case "memory":
                        message = "The phone could not allocate memory for this model. Try Aero Compact.";
                        break;
                    case "timeout":
                        message = "The model took too long. Try a shorter prompt or Aero Compact.";
                        break;
                    case "busy":
                        message = "Another phone model request is finishing. Try again shortly.";
                        break;
                    default:
                        message = "The model could not finish. Your draft is still here.";
                }
                ui.post(() -> {
                    // Same staleness check as the success path, so a cancelled run that ends after
                    // onStop changes nothing.
                    if (requestId != operation || !visible) return;
                    generation = null;
                    generationStop = null;
                    status.setText(message);
                    updateControls();
                });
            }
        });
    }

    private void cancel() {
        // The flag marks the stop as user-requested; the status stays at "Stopping…" until the
        // worker's post replaces it.
        if (generationStop != null) generationStop.set(true);
        if (generation != null) generation.cancel();
        status.setText("Stopping…");
    }

    private void modelMessage(String message) {
        // Setup messages always go through here so the label's visibility follows its text.
        setupStatus.setText(message);
        setupStatus.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void cancelSetup() {
        // Only the flag is set; the worker notices at its next stopped poll and posts the final
        // message.
        if (importStop != null) importStop.set(true);
        stopSetup.setEnabled(false);
        modelMessage("Pausing setup…");
    }

    private void useVoiceDraft() {
        // A whitespace-only draft counts as empty and can be replaced by the voice draft.
        if (prompt.getText().toString().trim().length() != 0) {
            status.setText("Finish or clear this message before adding the voice draft.");
            return;
        }
        String draft = LocketDraft.takeForModels(SystemClock.elapsedRealtime());
        if (draft.isEmpty()) {
            status.setText("No voice draft is waiting. Start one in Voice first.");
            return;
        }
        prompt.setText(draft);
        status.setText("Voice draft added. Review it before running the model.");
    }

    private void shareReply() {
        // Only when LocketDraft.stage accepts the latest answer is an expiry scheduled 120,005 ms
        // later and the Chat screen opened.
        if (!turns.isEmpty()
                && LocketDraft.stage(turns.get(turns.size() - 1).answer(),
                SystemClock.elapsedRealtime())) {
            ui.postDelayed(() ->
                    LocketDraft.expire(SystemClock.elapsedRealtime()), 120_005);
            Toast.makeText(this, "Choose Add phone draft in Chat.", Toast.LENGTH_LONG).show();
            PhoneNav.go(this, PhoneNav.Screen.CHAT);
        }
    }

    private void shareExternally() {
        // Nothing is shared while busy, with no turns, or when the latest answer is blank.
        if (busy() || turns.isEmpty()) return;
        String answer = turns.get(turns.size() - 1).answer();
        if (answer.trim().isEmpty()) return;
        Intent request = new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, answer);
        try {
            startActivity(Intent.createChooser(request, "Share Aero reply"));
        } catch (ActivityNotFoundException ignored) {
            // Without a share target, the user is pointed to the selectable transcript instead.
            status.setText("Choose text in the conversation to copy the reply.");
        }
    }

    private void clearThread() {
        new AlertDialog.Builder(this)
                .setTitle("Clear this conversation?")
                .setMessage("These local messages will be removed from this phone.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Clear", (dialog, which) -> {
                    // On success the in-memory turns and the show-all toggle are reset; if
                    // clearing fails, the turns shown are kept.
                    try {
                        history.clear();
                        turns = new ArrayList<>();
                        showAll = false;
                        updateThread();
                        status.setText("Local conversation cleared.");
                    } catch (IOException ignored) {
                        status.setText("The conversation could not be cleared.");
                    }
                    updateControls();
                }).show();
    }
}
