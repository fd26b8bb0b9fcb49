/*
 * Stores the conversation as a JSON array of prompt, answer, model and limited records in an
 * AtomicFile. Every operation holds a single static lock, so all instances are serialized. add()
 * works as compare-and-append: it re-reads the file, requires it to equal the caller's expected
 * list, writes the appended list, and reads it back to confirm. read() validates size, entry count
 * and field lengths, and rejects the whole file on any bad record; a file that does not exist
 * yields an empty list.
 */
package si.belnedex.aero;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PhoneHistory {
    /**
     * The lock is static, so it is shared by every instance, whichever file each one wraps.
     */
    private static final Object LOCK = new Object();
    private final AtomicFile store;

    PhoneHistory(File file) {
        store = new AtomicFile(file);
    }

    List<PhoneThread.Turn> load() throws IOException {
        synchronized (LOCK) {
            return read();
        }
    }

    List<PhoneThread.Turn> add(
            List<PhoneThread.Turn> expected,
            PhoneThread.Turn generated) throws IOException {
        synchronized (LOCK) {
            List<PhoneThread.Turn> current = read();
            // The comparison uses List.equals, element by element through Turn.equals, so any
            // concurrent change to any turn makes this call fail without writing.
            if (!current.equals(expected)) {
                // The stored conversation no longer matches the caller's view.
                throw new IOException("changed");
            }
            // The list returned by PhoneThread.append is the one that is serialized, verified and
            // returned.
            List<PhoneThread.Turn> next = PhoneThread.append(current, generated);
            FileOutputStream writer = null;
            try {
                JSONArray array = new JSONArray();
                for (PhoneThread.Turn turn : next) {
                    array.put(new JSONObject()
                        .put("prompt", turn.prompt())
                        .put("answer", turn.answer())
                        .put("model", turn.model())
                        .put("limited", turn.limited()));
                }
                // The write is started only after the JSON is fully built, so a JSONException
                // leaves writer null and no write in progress.
                writer = store.startWrite();
                byte[] encoded = array.toString().getBytes(StandardCharsets.UTF_8);
                writer.write(encoded);
                store.finishWrite(writer);
                // Clearing writer stops the catch below from calling failWrite on a stream that
                // has already been finished, for example when the read-back check fails.
                writer = null;
                // Publishing a write is not a commit point until it is read
                // back.
                if (!read().equals(next)) throw new IOException("history");
                return next;
            } catch (IOException | JSONException e) {
                if (writer != null) store.failWrite(writer);
                // Every failure inside the try, including the read-back mismatch, leaves as an
                // IOException("history") carrying the cause.
                throw new IOException("history", e);
            }
        }
    }

    void clear() throws IOException {
        synchronized (LOCK) {
            store.delete();
            // The file's existence is checked again after delete, so a base file that could not be
            // removed surfaces as an IOException.
            if (store.getBaseFile().exists()) throw new IOException("history");
        }
    }

    private List<PhoneThread.Turn> read() throws IOException {
        List<PhoneThread.Turn> history = new ArrayList<>();
        try {
            byte[] encoded = store.readFully();
            // Guard against a corrupted file before JSONArray parses it.
            if (encoded.length > 600_000) throw new IOException("history");
            JSONArray array =
                new JSONArray(new String(encoded, StandardCharsets.UTF_8));
            // More than SAVED_PAIRS entries rejects the whole file instead of truncating it.
            if (array.length() > PhoneThread.SAVED_PAIRS) throw new IOException("history");
            for (int index = 0; index < array.length(); index++) {
                JSONObject object = array.getJSONObject(index);
                String prompt = object.getString("prompt");
                String answer = object.getString("answer");
                String model = object.getString("model");
                // Empty fields and over-long fields are rejected; the model name may be at most 60
                // characters.
                if (prompt.isEmpty() || prompt.length() > PhoneThread.PROMPT_LIMIT
                        || answer.isEmpty() || answer.length() > PhoneThread.ANSWER_LIMIT
                        || model.isEmpty() || model.length() > 60) {
                    throw new IOException("history");
                }
                history.add(new PhoneThread.Turn(
                    prompt,
                    answer,
                    model,
                    object.optBoolean("limited")));
            }
        } catch (FileNotFoundException absent) {
            // A missing file means there is no history yet; if the base file
            // exists, the open failed for another reason.
            if (store.getBaseFile().exists()) throw absent;
        } catch (JSONException e) {
            throw new IOException("history", e);
        }
        return history;
    }
}
