/*
 * Exercises pairing the phone with Aero and syncing its reminders into local alarms, against a
 * server that AeroServer runs. Pairing files come in through the document picker or straight
 * through AlarmStore.pair, and each AeroServer.Device records the syncs, deliveries,
 * acknowledgements and health reports the app sends. Tests cover ringing and dismissing synced
 * alarms, the merge rules applied on each sync, the periodic (401) and one-off (403) sync jobs,
 * unpairing, and results that arrive after a re-pair. Tests edit a device's reminders inside
 * synchronized(device), since its server thread reads them.
 */
package si.belnedex.aero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.AeroServer;
import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Every test starts with the server installed and with alarm and notification permissions
   * granted.
   */
  @Before public void standIns() {
    StandIns.install();
    Phone.grantAlarms();
  }

  /**
   * An ISO-8601 instant the given number of hours from now, the due-time format these reminders
   * use.
   */
  private static String inHours(int hours) { return Instant.now().plusSeconds(hours * 3600L).toString(); }

  /**
   * The import button is labelled differently depending on whether a pairing exists, so pick taps
   * whichever label is on screen.
   */
  private static void pick(AlarmSettingsActivity screen, String content) {
    Phone.tap(Phone.root(screen), Phone.button(Phone.root(screen), "Import private pairing file") != null
        ? "Import private pairing file" : "Import a new pairing file");
    Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals("android.intent.action.OPEN_DOCUMENT", picker.getAction());
    // Each pick gets its own random URI, so several picks in one test never reuse a registered
    // stream.
    Uri file = Uri.parse("content://documents/pairing-" + UUID.randomUUID() + ".json");
    shadowOf(screen.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
    shadowOf(screen).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(file));
    ShadowLooper.idleMainLooper();
  }

  @Test public void pairFromFileSyncRingAndAcknowledge() throws Exception {
    String pairing = AeroServer.pairingFile("Work phone");
    // Dentist has a math challenge and a note; Standup is due in two seconds, has no challenge and
    // carries a meeting link.
    AeroServer.addReminder(pairing, "Dentist", inHours(2), "math", "Bring the form", null);
    String standup = AeroServer.addReminder(pairing, "Standup", Instant.now().plusSeconds(2).toString(), "none", null, "https://zoom.us/j/1");
    AlarmSettingsActivity screen = Robolectric.buildActivity(AlarmSettingsActivity.class).setup().get();
    pick(screen, pairing);
    ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AeroServer.Device device = AeroServer.device(pairing);
    // The sync runs off the main thread, so the test polls until the list shows the reminder.
    Phone.await(() -> Phone.shows(Phone.root(screen), "Dentist"));
    // Each alarm's subtitle reflects its challenge: "none" reads "Tap to dismiss" and "math" reads
    // "Three sums".
    assertTrue(Phone.shows(Phone.root(screen), "Synced from Aero · Tap to dismiss"));
    assertTrue(Phone.shows(Phone.root(screen), "Synced from Aero · Three sums"));
    assertTrue(Phone.shows(Phone.root(screen), "Work phone"));
    // The first sync reports one delivery carrying both reminders' keys, and a health report with
    // a scheduled count of zero.
    assertEquals(1, device.deliveries.size());
    assertEquals(2, device.deliveries.get(0).getJSONArray("keys").length());
    assertEquals(0, device.health.getInt("scheduledCount"));

    // Sleeps until Standup is due; Math.max stops the sleep time going negative if that time has
    // already passed.
    Thread.sleep(Math.max(0, AlarmStore.due(AlarmStore.find(app, standup)) - System.currentTimeMillis()));
    // Marks Standup as the ringing alarm, the same preference RingService sets when it rings.
    AlarmStore.prefs(app).edit().putString("activeRingId", standup).commit();
    RingActivity ringing = Robolectric.buildActivity(RingActivity.class, new Intent(app, RingActivity.class).putExtra("id", standup)).setup().get();
    Phone.tap(Phone.root(ringing), "I’m here · dismiss alarm");
    // Dismissing asks for the one-off sync job 403; the test then syncs directly rather than
    // running the job.
    assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(403));
    AlarmStore.sync(app);
    assertEquals(standup, device.acks.get(0).getString("reminderId"));
    // The acknowledgement carries the reminder id and the key "delivery-" plus that id, and the
    // acknowledged reminder is then removed from the phone.
    assertEquals("delivery-" + standup, device.acks.get(0).getString("deliveryKey"));
    assertNull(AlarmStore.find(app, standup));
  }

  @Test public void badPairingFilesAreRefused() throws Exception {
    AlarmSettingsActivity screen = Robolectric.buildActivity(AlarmSettingsActivity.class).setup().get();
    // Text that is not JSON fails with a toast before any dialog opens.
    pick(screen, "not a pairing file");
    assertEquals("Could not read this pairing file.", ShadowToast.getTextOfLatestToast());
    JSONObject good = new JSONObject(AeroServer.pairingFile("Phone"));
    // A wrong format, a wrong version, a different endpoint host or an altered token are each
    // refused with the same message.
    for (JSONObject bad : new JSONObject[] {new JSONObject(good.toString()).put("format", "other"),
        new JSONObject(good.toString()).put("version", 2),
        new JSONObject(good.toString()).put("endpoint", "https://evil.example/device"),
        new JSONObject(good.toString()).put("token", good.getString("token") + "x")}) {
      assertEquals("This pairing file is not valid for Aero.",
          assertThrows(Exception.class, () -> AlarmStore.pair(app, bad)).getMessage());
    }
    // Through the screen, the same refusal shows only after the confirmation, and no pairing is
    // stored.
    pick(screen, new JSONObject(good.toString()).put("version", 2).toString());
    ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertTrue(Phone.shows(Phone.root(screen), "This pairing file is not valid for Aero."));
    assertEquals("", AlarmStore.prefs(app).getString("pairing", ""));
  }

  @Test public void syncNowShowsWarningsErrorsAndAutoSyncsOncePerMinute() throws Exception {
    String pairing = AeroServer.pairingFile("Phone");
    AlarmStore.pair(app, new JSONObject(pairing));
    AeroServer.Device device = AeroServer.device(pairing);
    // The server reports that a connection needs attention, which the screen must show as a
    // warning after syncing.
    device.connectionStatus = "attention";
    ActivityController<AlarmSettingsActivity> controller = Robolectric.buildActivity(AlarmSettingsActivity.class).setup();
    AlarmSettingsActivity screen = controller.get();
    // Opening the screen syncs once by itself.
    Phone.await(() -> Phone.shows(Phone.root(screen), "Last sync · "));
    assertTrue(Phone.shows(Phone.root(screen), "Google refresh needs attention. Open Aero connections."));
    assertEquals(1, device.syncs);
    // Resuming again within a minute does not sync again.
    controller.pause().resume();
    ShadowLooper.idleMainLooper();
    assertEquals(1, device.syncs);
    // Moving lastAutoAttempt back 61 seconds takes it past the one-minute gap, so the next resume
    // syncs again.
    AlarmStore.prefs(app).edit().putLong("lastAutoAttempt", System.currentTimeMillis() - 61_000).commit();
    controller.pause().resume();
    Phone.await(() -> device.syncs >= 2);

    AeroServer.addReminder(pairing, "Review", inHours(1), "none", null, null);
    // Waits for "Sync now" to be visible again once the automatic sync is done.
    Phone.await(() -> Phone.button(Phone.root(screen), "Sync now") != null);
    Phone.tap(Phone.root(screen), "Sync now");
    Phone.await(() -> Phone.shows(Phone.root(screen), "Review"));
    assertEquals("Synced your reminders.", ShadowToast.getTextOfLatestToast());

    // After the server revokes the pairing, a manual sync shows the re-pair message.
    AeroServer.revoke(pairing);
    Phone.tap(Phone.root(screen), "Sync now");
    Phone.await(() -> Phone.shows(Phone.root(screen), "Pairing expired or revoked. Pair again in Aero."));
  }

  @Test public void unpairRemovesSyncedRemindersKeepsPhoneAlarms() throws Exception {
    String pairing = AeroServer.pairingFile("Phone");
    AlarmStore.pair(app, new JSONObject(pairing));
    AeroServer.addReminder(pairing, "Synced one", inHours(1), "none", null, null);
    AlarmStore.sync(app);
    // A local alarm two hours ahead, which unpairing must keep.
    AlarmStore.addLocal(app, "Phone one", System.currentTimeMillis() + 7_200_000, false);
    // Asks for job 403 now, so the test can check that unpairing cancels it.
    SyncJob.requestSoon(app);
    AlarmSettingsActivity screen = Robolectric.buildActivity(AlarmSettingsActivity.class).setup().get();
    Phone.tap(Phone.root(screen), "Unpair this phone");
    ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    JSONArray left = AlarmStore.alarms(app);
    assertEquals(1, left.length());
    assertEquals("Phone one", left.getJSONObject(0).getString("title"));
    JobScheduler jobs = app.getSystemService(JobScheduler.class);
    assertNull(jobs.getPendingJob(401));
    assertNull(jobs.getPendingJob(403));
    assertTrue(Phone.shows(Phone.root(screen), "Import private pairing file"));
    // Only the local alarm is left with a system alarm.
    assertEquals(1, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
  }

  @Test public void syncJobSchedulesOnlyWhenPairedAndRetriesFailures() throws Exception {
    JobScheduler jobs = app.getSystemService(JobScheduler.class);
    // Neither call schedules anything while the phone is unpaired.
    SyncJob.schedule(app);
    SyncJob.requestSoon(app);
    assertTrue(jobs.getAllPendingJobs().isEmpty());
    String pairing = AeroServer.pairingFile("Phone");
    AlarmStore.pair(app, new JSONObject(pairing));
    SyncJob.requestSoon(app);
    assertTrue(jobs.getPendingJob(401).isPeriodic());
    // Once paired, job 401 is periodic and job 403 waits at least 1000 ms.
    assertEquals(1000, jobs.getPendingJob(403).getMinLatencyMillis());

    SyncJob job = Robolectric.buildService(SyncJob.class).create().get();
    // onStartJob returns true because the sync goes on in the background; the job reports itself
    // finished later.
    assertTrue(job.onStartJob(null));
    Phone.await(() -> shadowOf(job).getIsJobFinished());
    // A successful sync finishes without asking for a reschedule; after the revoke, the failed
    // sync asks for one.
    assertFalse(shadowOf(job).getIsRescheduleNeeded());
    assertEquals(1, AeroServer.device(pairing).syncs);
    AeroServer.revoke(pairing);
    SyncJob failing = Robolectric.buildService(SyncJob.class).create().get();
    failing.onStartJob(null);
    Phone.await(() -> shadowOf(failing).getIsJobFinished());
    assertTrue(shadowOf(failing).getIsRescheduleNeeded());
  }

  @Test public void ringingSyncedAlarmStopsWhenAnsweredElsewhere() throws Exception {
    String pairing = AeroServer.pairingFile("Phone");
    AlarmStore.pair(app, new JSONObject(pairing));
    // Due in one second; the one-second sleep below lets it become due before RingService starts.
    String id = AeroServer.addReminder(pairing, "Call", Instant.now().plusSeconds(1).toString(), "none", null, null);
    AlarmStore.sync(app);
    Thread.sleep(1_000);
    RingService service = Robolectric.buildService(RingService.class, new Intent(app, RingService.class).putExtra("id", id)).create().startCommand(0, 1).get();
    assertEquals(id, AlarmStore.prefs(app).getString("activeRingId", ""));
    AeroServer.answerElsewhere(pairing, id);
    // Moving the looper clock ahead 30 seconds lets the ringing service run its scheduled work; it
    // syncs again, sees the answer from elsewhere, removes the reminder and stops, making two
    // syncs in all.
    ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
    Phone.await(() -> AlarmStore.find(app, id) == null && !service.syncing);
    assertEquals(RingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    assertEquals(2, AeroServer.device(pairing).syncs);
  }

  private static JSONObject reminder(String id, String due, String challenge) throws Exception {
    // The smallest reminder these merge tests send: an id, title, due time and challenge.
    return new JSONObject().put("id", id).put("title", "R").put("due", due).put("challenge", challenge);
  }

  @Test public void mergeRules() throws Exception {
    String pairing = AeroServer.pairingFile("Phone");
    AlarmStore.pair(app, new JSONObject(pairing));
    AeroServer.Device device = AeroServer.device(pairing);
    String id = AeroServer.addReminder(pairing, "Edited", inHours(1), "none", null, null);
    AlarmStore.sync(app);
    AlarmStore.prefs(app).edit().putString("activeRingId", id).commit();
    String moved = inHours(3);
    synchronized (device) {
      // The server moves the due time and sets localOnly and localTest; the sync takes the new
      // time but ignores both flags.
      device.reminders.get(0).put("due", moved).put("localOnly", true).put("localTest", true);
      // Reminders with an upper-case id or an unparseable due time are left out, so only the
      // edited one is stored.
      device.reminders.add(reminder(UUID.randomUUID().toString().toUpperCase(), moved, "none"));
      device.reminders.add(reminder(UUID.randomUUID().toString(), "tomorrow", "none"));
    }
    AlarmStore.sync(app);
    JSONObject edited = AlarmStore.find(app, id);
    assertEquals(moved, edited.getString("due"));
    assertFalse(edited.optBoolean("localOnly"));
    assertFalse(edited.optBoolean("localTest"));
    assertEquals(1, AlarmStore.alarms(app).length());
    // Moving the alarm that is ringing clears activeRingId and stops RingService, and the next
    // alarm clock is set to the new due time.
    assertEquals("", AlarmStore.prefs(app).getString("activeRingId", ""));
    assertEquals(RingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    assertEquals(Instant.parse(moved).toEpochMilli(), app.getSystemService(AlarmManager.class).getNextAlarmClock().getTriggerTime());

    // The true passed to respond comes back as openedMeeting in the acknowledgement.
    AlarmStore.respond(app, edited, true);
    // While the server refuses acknowledgements, the reminder stays and is marked responded.
    device.refuseAcks = true;
    AlarmStore.sync(app);
    assertTrue(AlarmStore.find(app, id).getBoolean("responded"));
    AeroServer.answerElsewhere(pairing, id);
    AlarmStore.sync(app);
    // When the reminder is answered elsewhere while its acknowledgement has not been delivered,
    // the reminder is kept and marked ackPending.
    assertTrue(AlarmStore.find(app, id).getBoolean("ackPending"));
    device.refuseAcks = false;
    AlarmStore.sync(app);
    // Once acknowledgements are accepted again, the pending one is sent and the reminder is
    // removed.
    assertTrue(device.acks.get(0).getBoolean("openedMeeting"));
    assertNull(AlarmStore.find(app, id));

    String second = AeroServer.pairingFile("Second");
    AlarmStore.pair(app, new JSONObject(second));
    AlarmStore.addLocal(app, "Mine", System.currentTimeMillis() + 3_600_000, false);
    String local = AlarmStore.alarms(app).getJSONObject(0).getString("id");
    AeroServer.Device next = AeroServer.device(second);
    // A second pairing's server sends a reminder reusing a local alarm's id; the local alarm keeps
    // its title and its localOnly mark.
    synchronized (next) { next.reminders.add(reminder(local, inHours(2), "math")); }
    AlarmStore.sync(app);
    assertTrue(AlarmStore.find(app, local).getBoolean("localOnly"));
    assertEquals("Mine", AlarmStore.find(app, local).getString("title"));

    synchronized (next) { for (int i = 0; i < 200; i++) next.reminders.add(reminder(UUID.randomUUID().toString(), inHours(1), "none")); }
    // Adding 200 more reminders makes the sync fail with "Invalid reminder list." and leaves the
    // stored alarms as they were.
    assertEquals("Invalid reminder list.", assertThrows(Exception.class, () -> AlarmStore.sync(app)).getMessage());
    assertEquals(1, AlarmStore.alarms(app).length());
  }

  @Test public void resultsOfAnEarlierPairingAreDropped() throws Exception {
    String first = AeroServer.pairingFile("First");
    AlarmStore.pair(app, new JSONObject(first));
    AeroServer.addReminder(first, "Old account", inHours(1), "none", null, null);
    AeroServer.Device device = AeroServer.device(first);
    // Exceptions are ignored here, since the test only checks what was stored once the pairing has
    // changed.
    Thread sync = new Thread(() -> { try { AlarmStore.sync(app); } catch (Exception ignored) { } });
    synchronized (device) {
      sync.start();
      // The stand-in's /sync now waits for this lock: the app has read its old pairing and sent.
      Phone.await(() -> Thread.getAllStackTraces().keySet().stream()
          .anyMatch(t -> t.getName().equals("aero-server") && t.getState() == Thread.State.BLOCKED));
      // The re-pair happens while the old sync is still waiting for the server's reply.
      AlarmStore.pair(app, new JSONObject(AeroServer.pairingFile("Second")));
    }
    // The join has a time limit so a stuck sync cannot hang the test.
    sync.join(15_000);
    assertEquals(1, device.syncs);
    // The old account's reply arrives after the re-pair and is thrown away, so no alarms are
    // stored.
    assertEquals(0, AlarmStore.alarms(app).length());
  }
}
