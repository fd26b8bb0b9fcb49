/*
 * Keeps the phone's alarm list as a JSON array in private shared preferences, arms each entry as
 * an exact alarm-clock broadcast, and merges in reminders fetched from a backend using a pairing
 * token stored encrypted with a keystore key. Most mutating methods are static synchronized on the
 * class, so they serialize against each other, while sync holds a separate lock so that network
 * calls run outside the class lock. A sync posts pending acknowledgements, fetches reminders,
 * merges them into the stored list under the class lock, re-arms everything through restore, and
 * then reports which delivery keys were scheduled. Pairing, unpairing, local alarm edits and the
 * test alarm each commit the rewritten array before cancelling or scheduling system alarms. The
 * "activeRingId" preference marks the alarm that is ringing now and blocks or adjusts several of
 * these operations.
 */
package si.belnedex.aero;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class AlarmStore {
  /**
   * Request paths are appended directly to this base, and pair() rejects any pairing file whose
   * endpoint is not exactly this string.
   */
  static final String ENDPOINT = "https://aero-backend.example/functions/v1/aero/api/assistant/device";
  // Ensures only one sync runs at a time.
  private static final Object SYNC_LOCK = new Object();

  /**
   * Every key this class reads or writes, including the alarm array, the encrypted pairing, the
   * sync markers and the test timestamps, lives in this one private preferences file.
   */
  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("aero-alarms", Context.MODE_PRIVATE);
  }

  /**
   * Each call parses the stored string afresh, so callers can mutate the result freely until they
   * commit it back. A missing or corrupt value yields an empty array instead of an error.
   */
  static synchronized JSONArray alarms(Context context) {
    try { return new JSONArray(prefs(context).getString("alarms", "[]")); }
    catch (Exception error) { return new JSONArray(); }
  }

  /**
   * Scans a fresh parse, so the returned object is detached from storage and edits to it persist
   * only if written back. Non-object entries are skipped, and null means that no entry matched.
   */
  static JSONObject find(Context context, String id) {
    JSONArray alarms = alarms(context);
    for (int index = 0; index < alarms.length(); index++) {
      JSONObject alarm = alarms.optJSONObject(index);
      if (alarm != null && id.equals(alarm.optString("id"))) return alarm;
    }
    return null;
  }

  /**
   * Parses the ISO-8601 instant in "due" into epoch milliseconds. The value -1 flags a missing or
   * malformed field, and the sync filter drops any incoming reminder for which this is negative.
   */
  static long due(JSONObject alarm) {
    try { return Instant.parse(alarm.getString("due")).toEpochMilli(); }
    catch (Exception error) { return -1; }
  }

  static boolean canNotify(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    NotificationChannel channel = manager.getNotificationChannel("aero-alarms-v1");
    // A channel that has not been created yet does not block; only an existing channel set to
    // importance none does, together with the app-wide switch.
    return manager.areNotificationsEnabled()
        && (channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
  }

  static boolean canAlarm(Context context) {
    // Exact alarms need no runtime grant before Android 12 (API S), so the alarm service is only
    // queried from that level on.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
        || context.getSystemService(AlarmManager.class).canScheduleExactAlarms();
  }

  static PendingIntent pending(Context context, String id) {
    // The data URI carries the id because Intent matching compares data but not extras. Without
    // it, every alarm would share the same request code 0 and would overwrite a single broadcast,
    // and cancel() could not target one alarm.
    Intent intent = new Intent(context, AlarmReceiver.class).setAction("si.belnedex.aero.RING")
        .setData(Uri.parse("aero-alarm://id/" + id)).putExtra("id", id);
    // cancel() elsewhere rebuilds the intent through this method, so it matches on the same
    // action, component and data.
    return PendingIntent.getBroadcast(context, 0, intent,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * Accepts only https URLs with no user info, no explicit port and a host on a fixed allow-list,
   * where some entries also admit any subdomain by suffix. For example, a listed host written with
   * ":8443" fails on the port check. URI.create throws on malformed input, and that case returns
   * false.
   */
  static boolean validMeeting(String value) {
    if (value == null || value.isEmpty()) return false;
    try {
      URI url = URI.create(value);
      String host = url.getHost();
      return "https".equals(url.getScheme()) && url.getRawUserInfo() == null
          && url.getPort() == -1 && host != null && (host.equals("meet.google.com")
          || host.equals("teams.microsoft.com") || host.equals("teams.live.com")
          || host.equals("zoom.us") || host.endsWith(".zoom.us")
          || host.equals("webex.com") || host.endsWith(".webex.com"));
    } catch (Exception error) { return false; }
  }

  static boolean schedule(Context context, JSONObject alarm) {
    // Without exact-alarm and notification permission nothing is scheduled, and the caller only
    // sees false.
    if (!canAlarm(context) || !canNotify(context)) return false;
    long due = due(alarm), now = System.currentTimeMillis();
    String activeId = prefs(context).getString("activeRingId", "");
    // AlarmPolicy decides from the due time, the current time, the responded flag, and whether
    // this alarm is the one ringing now.
    if (!AlarmPolicy.shouldSchedule(due, now, alarm.optBoolean("responded"),
        alarm.optString("id").equals(activeId))) return false;
    Intent open = new Intent(context, AlarmSettingsActivity.class);
    // This is the show intent of the alarm-clock info, which the system uses to show or edit the
    // alarm; it opens the settings screen.
    PendingIntent info = PendingIntent.getActivity(context, 0, open,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    try {
      // The trigger time is at least two seconds ahead, so a due time the policy still allows but
      // that has already passed fires shortly instead of at once. For example, with due = now -
      // 5000 the alarm fires at now + 2000.
      context.getSystemService(AlarmManager.class).setAlarmClock(
          new AlarmManager.AlarmClockInfo(Math.max(due, now + 2000), info),
          pending(context, alarm.optString("id")));
      return true;
    } catch (SecurityException error) { return false; }
  }

  /**
   * Re-arms each stored alarm that the policy allows and collects the delivery keys of only those
   * actually scheduled. Sync posts this list to the delivery endpoint, so skipped or unkeyed
   * alarms are left out of the report.
   */
  static synchronized JSONArray restore(Context context) {
    JSONArray alarms = alarms(context), deliveryKeys = new JSONArray();
    for (int index = 0; index < alarms.length(); index++) {
      JSONObject alarm = alarms.optJSONObject(index);
      if (alarm == null) continue;
      boolean scheduled = schedule(context, alarm);
      String deliveryKey = alarm.optString("deliveryKey");
      if (scheduled && !deliveryKey.isEmpty()) deliveryKeys.put(deliveryKey);
    }
    return deliveryKeys;
  }

  /**
   * The AES-GCM key sits in the Android Keystore under a fixed alias and is created on first use.
   * The same key later decrypts whatever it encrypted, so deleting the alias makes the stored
   * pairing unreadable.
   */
  static SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (store.containsAlias("aero-device-pairing-v1"))
      return (SecretKey) store.getKey("aero-device-pairing-v1", null);
    KeyGenerator generator = KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder("aero-device-pairing-v1",
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
    return generator.generateKey();
  }

  static String encryptToken(String token) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is supplied, so the provider generates one. getIV then reads it back so that it can be
    // stored in Base64 ahead of the colon, with the ciphertext and appended GCM tag after it.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
        + Base64.encodeToString(cipher.doFinal(token.getBytes(StandardCharsets.UTF_8)),
        Base64.NO_WRAP);
  }

  /**
   * Reverses encryptToken by splitting on the colon, using the first part as the IV with a 128-bit
   * tag, and decrypting the second. With no stored pairing it returns an empty string, which
   * request() turns into a "pair first" error. Altered data or a different key makes doFinal
   * throw.
   */
  static String token(Context context) throws Exception {
    String encrypted = prefs(context).getString("pairing", "");
    if (encrypted.isEmpty()) return "";
    String[] parts = encrypted.split(":");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
        Base64.decode(parts[0], Base64.NO_WRAP)));
    return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
        StandardCharsets.UTF_8);
  }

  static synchronized void pair(Context context, JSONObject payload) throws Exception {
    // Format, version 1, exact endpoint and token shape (a prefix, 36 hex-or-hyphen characters,
    // then 43 URL-safe characters) are all checked before anything is stored, so a rejected file
    // leaves the current pairing untouched.
    if (!payload.optString("format").equals("aero-pairing") || payload.optInt("version") != 1
        || !ENDPOINT.equals(payload.optString("endpoint"))
        || !payload.optString("token").matches(
            "aero_device\\.[0-9a-f-]{36}\\.[A-Za-z0-9_-]{43}"))
      throw new IOException("This pairing file is not valid for Aero.");
    // Encryption runs before any preference edit, so a keystore failure aborts with no partial
    // change.
    String encrypted = encryptToken(payload.getString("token"));
    JSONArray alarms = alarms(context), localAlarms = new JSONArray();
    String activeId = prefs(context).getString("activeRingId", "");
    boolean removedActive = false;
    // Only local alarms carry over, because remote ones belong to the previous pairing. If the
    // ringing alarm is remote, its marker is removed and the ring service is stopped after the
    // commit.
    for (int index = 0; index < alarms.length(); index++) {
      JSONObject alarm = alarms.getJSONObject(index);
      if (alarm.optBoolean("localOnly")) localAlarms.put(alarm);
      else if (activeId.equals(alarm.optString("id"))) removedActive = true;
    }
    // A new random pairEpoch makes any sync already in flight discard its results when it
    // re-checks the epoch. The sync time, the warning and the auto-attempt marker are reset for
    // the new pairing.
    SharedPreferences.Editor editor = prefs(context).edit().putString("pairing", encrypted)
        .putString("deviceName", payload.optString("name", "Android phone"))
        .putString("pairEpoch", UUID.randomUUID().toString())
        .putString("alarms", localAlarms.toString()).remove("lastSync").remove("syncWarning")
        .remove("lastAutoAttempt");
    if (removedActive) editor.remove("activeRingId");
    // The commit is synchronous, so the new state is on disk before any system alarm is cancelled.
    if (!editor.commit()) throw new IOException("Could not save this pairing.");
    // This walks the original list, so remote alarms that were dropped from storage also lose
    // their system alarms, while local ones stay armed.
    for (int index = 0; index < alarms.length(); index++) {
      JSONObject alarm = alarms.getJSONObject(index);
      if (!alarm.optBoolean("localOnly"))
        context.getSystemService(AlarmManager.class).cancel(pending(context, alarm.optString("id")));
    }
    if (removedActive) context.stopService(new Intent(context, RingService.class));
    // This runs only after the new pairing has been committed and the old alarms have been
    // cleared.
    SyncJob.schedule(context);
  }

  static synchronized boolean pairIfEmpty(Context context, JSONObject payload) throws Exception {
    // The check and the pair run under the same class lock, so two concurrent imports cannot both
    // see an empty pairing. When a pairing exists, nothing changes and the result is false.
    if (!prefs(context).getString("pairing", "").isEmpty()) return false;
    pair(context, payload);
    return true;
  }

  /**
   * Buffers the input in 4096-byte reads and fails as soon as the total would exceed limit. For
   * example, with limit 200000, 199000 bytes already held and a full 4096-byte read, it throws
   * before writing. The result is decoded as UTF-8.
   */
  static String read(InputStream input, int limit) throws Exception {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int count; (count = input.read(buffer)) != -1;) {
      if (output.size() + count > limit) throw new IOException("File is too large.");
      output.write(buffer, 0, count);
    }
    return output.toString(StandardCharsets.UTF_8.name());
  }

  static JSONObject request(String token, String path, JSONObject payload) throws Exception {
    if (token.isEmpty()) throw new IOException("Pair this phone from Aero first.");
    HttpURLConnection connection = (HttpURLConnection) new URL(ENDPOINT + path).openConnection();
    // Redirects are not followed, so any 3xx reply falls into the non-200 branch below.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod("POST");
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(15000);
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setRequestProperty("Authorization", "Bearer " + token);
    connection.setDoOutput(true);
    try (OutputStream output = connection.getOutputStream()) {
      output.write(payload.toString().getBytes(StandardCharsets.UTF_8));
    }
    int status = connection.getResponseCode();
    // Every status other than 200 fails. A 401 gets a message telling the user to pair again, and
    // all other codes get a generic retry message.
    if (status != 200) {
      connection.disconnect();
      throw new IOException(status == 401
          ? "Pairing expired or revoked. Pair again in Aero." : "Aero could not sync. Try again later.");
    }
    try (InputStream input = connection.getInputStream()) {
      // The reply is capped at 200000 bytes, and the finally block disconnects whether parsing
      // succeeds or throws.
      return new JSONObject(read(input, 200000));
    } finally { connection.disconnect(); }
  }

  static synchronized void respond(Context context, JSONObject payload,
      boolean openedMeeting) throws Exception {
    // A missing id in the payload throws here, and an id with no stored match throws "closed"
    // after the loop.
    String alarmId = payload.getString("id");
    JSONArray alarms = alarms(context);
    for (int index = 0; index < alarms.length(); index++) {
      JSONObject alarm = alarms.getJSONObject(index);
      if (!alarmId.equals(alarm.optString("id"))) continue;
      // The payload's due time and challenge must match the stored alarm, so a reply from a screen
      // showing an older version of an edited alarm is refused.
      if (!AlarmPolicy.sameOccurrence(due(payload), payload.optString("challenge"),
          due(alarm), alarm.optString("challenge")))
        throw new IOException("This alarm changed. Open the latest reminder.");
      // A repeat answer returns quietly and changes nothing.
      if (alarm.optBoolean("responded")) return;
      alarm.put("responded", true);
      // Only remote alarms need acknowledging, so only they are queued for the next sync's /ack
      // request.
      alarm.put("ackPending", !alarm.optBoolean("localOnly"));
      alarm.put("openedMeeting", openedMeeting);
      SharedPreferences.Editor editor = prefs(context).edit()
          .putString("alarms", alarms.toString());
      // Test answers also record a timestamp that health() compares with the scheduled test time.
      if (isTest(alarm)) editor.putLong("testResponded", System.currentTimeMillis());
      if (!editor.commit()) throw new IOException("Could not save the response.");
      // The system alarm is cancelled only after the response has been saved.
      context.getSystemService(AlarmManager.class).cancel(pending(context, alarmId));
      return;
    }
    throw new IOException("This alarm has closed.");
  }

  static void sync(Context context) throws Exception {
    // This lock differs from the class monitor, so only one sync runs at a time while other
    // synchronized methods stay usable during its network calls.
    synchronized (SYNC_LOCK) { syncOnce(context); }
  }

  private static void syncOnce(Context context) throws Exception {
    final String pairEpoch, token;
    final JSONArray current;
    // The epoch, token and alarms are captured together under the class lock, and the lock is then
    // released before any network call.
    synchronized (AlarmStore.class) {
      pairEpoch = prefs(context).getString("pairEpoch", "");
      token = token(context); current = alarms(context);
    }
    Set<String> acknowledged = new HashSet<>();
    // Each pending response is acknowledged on its own. A failure is swallowed so that the rest of
    // the sync continues, and only successful ids enter acknowledged, which the merge uses to
    // clear ackPending.
    for (int index = 0; index < current.length(); index++) {
      JSONObject alarm = current.getJSONObject(index);
      if (alarm.optBoolean("localOnly") || !alarm.optBoolean("ackPending")) continue;
      JSONObject ack = new JSONObject().put("reminderId", alarm.getString("id"))
          .put("openedMeeting", alarm.optBoolean("openedMeeting"));
      String deliveryKey = alarm.optString("deliveryKey");
      if (!deliveryKey.isEmpty()) ack.put("deliveryKey", deliveryKey);
      try { request(token, "/ack", ack); acknowledged.add(alarm.getString("id")); }
      catch (Exception ignored) { /* Keep the pending response and retry later. */ }
    }
    // Unlike an acknowledgement, a failure here propagates and aborts the sync before any local
    // change.
    JSONObject response = request(token, "/sync", new JSONObject()
        .put("health", health(context)).put("deliveryVersion", 1));
    JSONArray reminders = response.optJSONArray("reminders");
    // A missing list, or one with more than 200 entries, is rejected as a whole.
    if (reminders == null || reminders.length() > 200) throw new IOException("Invalid reminder list.");
    JSONArray deliveryKeys;
    synchronized (AlarmStore.class) {
      // A pairing change invalidates every delayed result from the previous account,
      // so reminders of the old pairing never enter or survive under the new one.
      if (!pairEpoch.equals(prefs(context).getString("pairEpoch", ""))) return;
      // The merge starts from a fresh read, not the earlier snapshot, so local edits made during
      // the network calls are kept.
      JSONArray currentNow = alarms(context), next = new JSONArray();
      Map<String, JSONObject> previous = new HashMap<>();
      for (int index = 0; index < currentNow.length(); index++) {
        JSONObject alarm = currentNow.getJSONObject(index);
        previous.put(alarm.optString("id"), alarm);
      }
      Set<String> seen = new HashSet<>();
      for (int index = 0; index < reminders.length(); index++) {
        JSONObject incoming = reminders.getJSONObject(index);
        // Entries with a malformed id, an over-long title or an unparseable due time are skipped
        // silently.
        if (!incoming.optString("id").matches("[0-9a-f-]{36}")
            || incoming.optString("title").length() > AlarmPolicy.MAX_TITLE || due(incoming) < 0) continue;
        JSONObject old = previous.get(incoming.optString("id"));
        // A server id that collides with a local alarm never replaces it.
        if (old != null && old.optBoolean("localOnly")) continue;
        // The server cannot mark its own entries as local or as tests.
        incoming.remove("localOnly"); incoming.remove("localTest");
        if (old != null && AlarmPolicy.sameOccurrence(due(old), old.optString("challenge"),
            due(incoming), incoming.optString("challenge"))) {
          // For an unchanged occurrence the response carries forward, and ackPending stays set
          // only if this run's acknowledgement did not succeed.
          if (old.optBoolean("responded")) {
            incoming.put("responded", true);
            incoming.put("ackPending", old.optBoolean("ackPending")
                && !acknowledged.contains(incoming.optString("id")));
            incoming.put("openedMeeting", old.optBoolean("openedMeeting"));
          }
        } else if (old != null) {
          // An edited occurrence supersedes its previous response.
          context.getSystemService(AlarmManager.class).cancel(
              pending(context, incoming.optString("id")));
          // If the superseded occurrence is ringing now, its marker is cleared and the ring
          // service is stopped.
          if (incoming.optString("id").equals(prefs(context).getString("activeRingId", ""))) {
            prefs(context).edit().remove("activeRingId").apply();
            context.stopService(new Intent(context, RingService.class));
          }
        }
        next.put(incoming); seen.add(incoming.optString("id"));
      }
      long nowMillis = System.currentTimeMillis();
      String activeId = prefs(context).getString("activeRingId", "");
      // Local alarms the policy keeps are appended after the server entries. Alarms not seen in
      // the reply lose their system alarm and are dropped, except remote ones with an unsent
      // acknowledgement, which stay until it is sent. Expired local alarms are never in seen, so
      // they take this branch as well.
      for (int index = 0; index < currentNow.length(); index++) {
        JSONObject alarm = currentNow.getJSONObject(index);
        if (keepLocal(alarm, nowMillis, activeId)) next.put(alarm);
        else if (!seen.contains(alarm.optString("id"))) {
          context.getSystemService(AlarmManager.class).cancel(pending(context, alarm.optString("id")));
          if (alarm.optBoolean("ackPending") && !acknowledged.contains(alarm.optString("id")))
            next.put(alarm);
        }
      }
      JSONObject connection = response.optJSONObject("connectionHealth");
      // Any status other than "attention", or no health object at all, clears the warning.
      String warning = connection != null && connection.optString("status").equals("attention")
          ? "Google refresh needs attention. Open Aero connections." : "";
      // lastSync is written in the same commit as the merged list, so it advances only when the
      // list is saved.
      if (!prefs(context).edit().putString("alarms", next.toString())
          .putLong("lastSync", System.currentTimeMillis()).putString("syncWarning", warning).commit())
        throw new IOException("Could not save reminders to this phone.");
      String ringingId = prefs(context).getString("activeRingId", "");
      JSONObject active = find(context, ringingId);
      // After the commit, the ring stops if the ringing alarm has disappeared or has already been
      // answered.
      if (!ringingId.isEmpty() && (active == null || active.optBoolean("responded")))
        context.stopService(new Intent(context, RingService.class));
      // Re-arming runs under the same lock, so the delivery keys describe exactly the list that
      // was just saved.
      deliveryKeys = restore(context);
    }
    String syncId = response.optString("syncId");
    // The report is sent outside the lock and only when the server supplied a syncId. If it fails,
    // the exception propagates even though the local state is already saved.
    if (!syncId.isEmpty()) request(token, "/delivery",
        new JSONObject().put("syncId", syncId).put("keys", deliveryKeys));
  }

  static JSONObject health(Context context) throws Exception {
    long testDue = prefs(context).getLong("testScheduled", 0);
    JSONArray alarms = alarms(context);
    // scheduledCount counts remote alarms not yet answered, whether or not the system accepted
    // them.
    int remote = 0;
    for (int index = 0; index < alarms.length(); index++) {
      JSONObject alarm = alarms.getJSONObject(index);
      if (!alarm.optBoolean("localOnly") && !alarm.optBoolean("responded")) remote++;
    }
    return new JSONObject().put("appVersion", BuildConfig.VERSION_NAME)
        .put("notifications", canNotify(context)).put("exactAlarms", canAlarm(context))
        .put("fullScreen", Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
            || context.getSystemService(NotificationManager.class).canUseFullScreenIntent())
        .put("scheduledCount", remote)
        .put("lastTestFired", testDue > 0 && prefs(context).getLong("testFired", 0) >= testDue)
        .put("lastTestAnswered", testDue > 0
            && prefs(context).getLong("testResponded", 0) >= testDue);
  }

  static boolean isTest(JSONObject alarm) {
    return AlarmPolicy.isTest(alarm.optBoolean("localOnly"), alarm.optBoolean("localTest"),
        alarm.optString("title"), alarm.optString("body"));
  }

  private static boolean keepLocal(JSONObject alarm, long now, String activeId) {
    // A remote alarm is never kept by this check, whatever the policy would say.
    return alarm.optBoolean("localOnly") && AlarmPolicy.keepLocal(due(alarm), now,
        alarm.optBoolean("responded"), activeId.equals(alarm.optString("id")));
  }

  static synchronized void addLocal(Context context, String title, long due,
      boolean mathChallenge) throws Exception {
    long now = System.currentTimeMillis();
    // Checks run in a fixed order: time window, then the trimmed title, then permissions, then the
    // count limit.
    if (!AlarmPolicy.validNewTime(due, now))
      throw new IOException("Choose a future date and time within the next year.");
    String cleanTitle = title.trim();
    if (cleanTitle.isEmpty() || cleanTitle.length() > AlarmPolicy.MAX_TITLE)
      throw new IOException("Enter an alarm name of up to 160 characters.");
    if (!canAlarm(context) || !canNotify(context))
      throw new IOException("Allow exact alarms and notifications before saving.");
    JSONArray stored = alarms(context), alarms = new JSONArray();
    String activeId = prefs(context).getString("activeRingId", "");
    int local = 0;
    // Rebuilding the list prunes local alarms the policy no longer keeps. Test alarms do not count
    // toward the local limit.
    for (int index = 0; index < stored.length(); index++) {
      JSONObject alarm = stored.getJSONObject(index);
      if (!alarm.optBoolean("localOnly")) alarms.put(alarm);
      else if (keepLocal(alarm, now, activeId)) { alarms.put(alarm);
        if (!isTest(alarm)) local++; }
    }
    if (local >= AlarmPolicy.MAX_LOCAL_ALARMS) throw new IOException("You have 32 phone alarms. Cancel one to add another.");
    JSONObject alarm = new JSONObject().put("id", UUID.randomUUID().toString())
        .put("title", cleanTitle).put("due", Instant.ofEpochMilli(due).toString())
        .put("challenge", mathChallenge ? "math" : "none").put("localOnly", true);
    alarms.put(alarm);
    // The alarm is stored before it is scheduled, so on a scheduling failure it is rolled back
    // through cancelLocal. That succeeds because the new alarm is local, not a test, and not
    // ringing.
    if (!prefs(context).edit().putString("alarms", alarms.toString()).commit())
      throw new IOException("Could not save this alarm.");
    if (!schedule(context, alarm)) {
      cancelLocal(context, alarm.getString("id"));
      throw new IOException("Could not schedule the alarm. Check Android's alarm permissions.");
    }
  }

  static synchronized void cancelLocal(Context context, String id) throws Exception {
    // The ringing alarm cannot be cancelled here; it must be answered on the ringing screen.
    if (id.equals(prefs(context).getString("activeRingId", "")))
      throw new IOException("Respond on the ringing screen to finish this alarm.");
    JSONArray stored = alarms(context), kept = new JSONArray();
    boolean removed = false;
    for (int index = 0; index < stored.length(); index++) {
      JSONObject alarm = stored.getJSONObject(index);
      // Only local non-test alarms are removed. Unknown ids, remote ids and test alarms leave
      // storage untouched and return quietly.
      if (id.equals(alarm.optString("id")) && alarm.optBoolean("localOnly")
          && !isTest(alarm)) removed = true;
      else kept.put(alarm);
    }
    if (!removed) return;
    if (!prefs(context).edit().putString("alarms", kept.toString()).commit())
      throw new IOException("Could not cancel this alarm.");
    context.getSystemService(AlarmManager.class).cancel(pending(context, id));
  }

  static synchronized void test(Context context) throws Exception {
    if (!canAlarm(context) || !canNotify(context))
      throw new IOException("Allow exact alarms and notifications before testing.");
    JSONArray existing = alarms(context), kept = new JSONArray();
    // A new test is refused while any alarm is ringing.
    if (!prefs(context).getString("activeRingId", "").isEmpty())
      throw new IOException("Finish the ringing alarm before starting a new test.");
    for (int index = 0; index < existing.length(); index++) {
      JSONObject alarm = existing.getJSONObject(index);
      // Any earlier test alarm is replaced. Its system alarm is cancelled after the commit by
      // walking the original list.
      if (!isTest(alarm)) kept.put(alarm);
    }
    // The test fires 15 seconds from now and always uses the math challenge.
    long due = System.currentTimeMillis() + 15000;
    JSONObject alarm = new JSONObject().put("id", UUID.randomUUID().toString())
        .put("title", AlarmPolicy.TEST_TITLE).put("body", AlarmPolicy.TEST_BODY)
        .put("due", Instant.ofEpochMilli(due).toString()).put("challenge", "math")
        .put("localOnly", true).put("localTest", true);
    kept.put(alarm);
    // Resetting the fired and answered timestamps makes health() report the new run from scratch.
    if (!prefs(context).edit().putString("alarms", kept.toString()).putLong("testScheduled", due)
        .putLong("testFired", 0).putLong("testResponded", 0).commit())
      throw new IOException("Could not save the test alarm.");
    for (int index = 0; index < existing.length(); index++) {
      JSONObject old = existing.getJSONObject(index);
      if (isTest(old)) context.getSystemService(AlarmManager.class).cancel(pending(context, old.optString("id")));
    }
    if (!schedule(context, alarm)) {
      // The alarm itself is passed as the payload, so the occurrence check compares it with its
      // own stored copy and marks it answered. Removing testScheduled then makes both health test
      // flags false.
      respond(context, alarm, false); prefs(context).edit().remove("testScheduled").apply();
      throw new IOException("Could not schedule the test. Check alarm permissions.");
    }
  }

  static synchronized void unpair(Context context) throws Exception {
    JSONArray alarms = alarms(context), localAlarms = new JSONArray();
    String activeId = prefs(context).getString("activeRingId", "");
    long now = System.currentTimeMillis();
    boolean removedActive = false;
    for (int index = 0; index < alarms.length(); index++) {
      JSONObject alarm = alarms.getJSONObject(index);
      // Only local alarms the policy still keeps survive; every remote alarm and every expired
      // local alarm is dropped.
      if (keepLocal(alarm, now, activeId)) localAlarms.put(alarm);
      if (!alarm.optBoolean("localOnly") && activeId.equals(alarm.optString("id")))
        removedActive = true;
    }
    // Removing pairEpoch also makes an in-flight sync that captured a non-empty epoch discard its
    // results.
    SharedPreferences.Editor editor = prefs(context).edit().remove("pairing").remove("deviceName")
        .remove("pairEpoch").remove("lastSync").remove("syncWarning").remove("lastAutoAttempt")
        .putString("alarms", localAlarms.toString());
    if (removedActive) editor.remove("activeRingId");
    if (!editor.commit()) throw new IOException("Could not unpair this phone.");
    for (int index = 0; index < alarms.length(); index++) {
      JSONObject alarm = alarms.getJSONObject(index);
      // Remote alarms lose their system alarms only after the commit succeeds.
      if (!alarm.optBoolean("localOnly"))
        context.getSystemService(AlarmManager.class).cancel(pending(context, alarm.optString("id")));
    }
    JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    // The background jobs with ids 401 and 403 are cancelled, and the ring service stops if the
    // ringing alarm was a remote one.
    scheduler.cancel(401); scheduler.cancel(403);
    if (removedActive) context.stopService(new Intent(context, RingService.class));
  }
}
