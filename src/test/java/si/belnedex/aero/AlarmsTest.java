/*
 * Robolectric tests for the alarm screen, AlarmStore, AlarmPolicy, MathChallenge, RingService and
 * RingActivity. Tests drive AlarmSettingsActivity through the Phone helpers and read results back
 * from AlarmStore's preferences, the shadowed AlarmManager and the latest dialog or toast.
 * Scheduled alarms are fired through ShadowAlarmManager, whose broadcast starts RingService, and
 * RingActivity is answered by parsing its question. Phone.grantAlarms() must come before anything
 * is scheduled, because AlarmStore refuses to save without the grants.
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
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.SystemClock;
import android.widget.EditText;

import java.io.IOException;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * ShadowMediaPlayer plays only sources it has info for. Registering the default alarm tone with
   * a 1000 ms duration and no preparation delay lets the ring service's player prepare and start.
   */
  @Before public void alarmSound() {
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
        new ShadowMediaPlayer.MediaInfo(1_000, 0));
  }

  private AlarmSettingsActivity alarms() {
    return Robolectric.buildActivity(AlarmSettingsActivity.class).setup().get();
  }

  /**
   * Callers rely on the dialog they just opened being the latest one Robolectric recorded.
   */
  private static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

  /**
   * Types the name into the editor's first EditText and presses its positive button. Idling the
   * looper then runs the posted work, such as the save, the list refresh and the toast, before any
   * assertion reads it.
   */
  private static void save(String name) {
    AlertDialog editor = dialog();
    ((EditText) Phone.views(editor.getWindow().getDecorView(), EditText.class).get(0)).setText(name);
    editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
  }

  private AlarmManager alarmManager() { return app.getSystemService(AlarmManager.class); }

  /**
   * With no challenge chosen, the stored alarm gets "math". The system's next alarm clock must
   * trigger exactly at the time AlarmStore.due reads from the stored entry.
   */
  @Test public void setPhoneAlarmSavesSchedulesAndLists() throws Exception {
    Phone.grantAlarms();
    AlarmSettingsActivity screen = alarms();
    Phone.tap(Phone.root(screen), "Set a phone alarm");
    save("Stretch");
    JSONObject stored = AlarmStore.alarms(app).getJSONObject(0);
    assertEquals("Stretch", stored.getString("title"));
    assertEquals("math", stored.getString("challenge"));
    assertEquals(AlarmStore.due(stored), alarmManager().getNextAlarmClock().getTriggerTime());
    assertTrue(Phone.shows(Phone.root(screen), "This phone only · Three sums"));
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm saved for "));
  }

  /**
   * The default zone is switched to one with daylight saving and restored in finally, so later
   * tests keep the original zone.
   */
  @Test public void editorRefusesClockGapsAndOverlapsInline() {
    TimeZone zone = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Ljubljana"));
    try {
      Phone.grantAlarms();
      Phone.tap(Phone.root(alarms()), "Set a phone alarm");
      AlertDialog editor = dialog();
      // Each row holds a 0-based month, a day and the expected message. The listener gets the day
      // plus one, giving 28 March 2027 and 31 October 2027. At 02:30 local time the clock skips
      // that hour in March and repeats it in October. Both must be refused inside the still-open
      // editor, and nothing may be stored.
      for (String[] day : new String[][] {{"2", "27", "The clock skips this time. Choose a different time."},
          {"9", "30", "The clock shows this time twice. Choose a time outside that hour."}}) {
        buttonStarting(editor, "Date · ").performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(date).getOnDateSetListenerCallback().onDateSet(date.getDatePicker(), 2027, Integer.parseInt(day[0]), Integer.parseInt(day[1]) + 1);
        buttonStarting(editor, "Time · ").performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        time.updateTime(2, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(day[2], Phone.shows(editor.getWindow().getDecorView(), day[2]));
        assertTrue(editor.isShowing());
      }
      assertEquals(0, AlarmStore.alarms(app).length());
    } finally { TimeZone.setDefault(zone); }
  }

  /**
   * Returns the first button whose text starts with the prefix. get() throws
   * NoSuchElementException when none matches, which fails the test.
   */
  private static android.widget.Button buttonStarting(AlertDialog editor, String prefix) {
    return Phone.views(editor.getWindow().getDecorView(), android.widget.Button.class).stream()
        .filter(b -> b.getText().toString().startsWith(prefix)).findFirst().get();
  }

  /**
   * The order of checks matters: the missing grants are reported before any other check, even for
   * a valid time. After the grant, a past time (now - 1) and a time one minute past MAX_AHEAD both
   * get the time message. Names longer than 160 characters or made only of spaces get the name
   * message.
   */
  @Test public void addLocalRefusesBadTimesNamesLimitAndMissingGrants() throws Exception {
    long now = System.currentTimeMillis();
    assertEquals("Allow exact alarms and notifications before saving.",
        assertThrows(Exception.class, () -> AlarmStore.addLocal(app, "x", now + 60_000, false)).getMessage());
    Phone.grantAlarms();
    String time = "Choose a future date and time within the next year.";
    assertEquals(time, assertThrows(Exception.class, () -> AlarmStore.addLocal(app, "x", now - 1, false)).getMessage());
    assertEquals(time, assertThrows(Exception.class, () -> AlarmStore.addLocal(app, "x", now + AlarmPolicy.MAX_AHEAD + 60_000, false)).getMessage());
    String name = "Enter an alarm name of up to 160 characters.";
    assertEquals(name, assertThrows(Exception.class, () -> AlarmStore.addLocal(app, "x".repeat(161), now + 60_000, false)).getMessage());
    assertEquals(name, assertThrows(Exception.class, () -> AlarmStore.addLocal(app, "   ", now + 60_000, false)).getMessage());
    AlarmStore.test(app);
    // Due times differ by i ms so all 32 are distinct. The surrounding spaces must be trimmed, as
    // the "Alarm 0" read at index 1 shows, and index 0 holds the entry stored by AlarmStore.test.
    for (int i = 0; i < 32; i++) AlarmStore.addLocal(app, " Alarm " + i + " ", now + 60_000 + i, i % 2 == 0);
    assertEquals("Alarm 0", AlarmStore.alarms(app).getJSONObject(1).getString("title"));
    assertEquals("You have 32 phone alarms. Cancel one to add another.",
        assertThrows(Exception.class, () -> AlarmStore.addLocal(app, "x", now + 60_000, false)).getMessage());
  }

  /**
   * Cancelling must remove the alarm from the store and from AlarmManager, and leave the
   * empty-list text.
   */
  @Test public void cancelAlarmRemovesItAfterConfirmation() throws Exception {
    Phone.grantAlarms();
    AlarmStore.addLocal(app, "Call mum", System.currentTimeMillis() + 3_600_000, false);
    AlarmSettingsActivity screen = alarms();
    assertTrue(Phone.shows(Phone.root(screen), "This phone only · Tap to dismiss"));
    Phone.tap(Phone.root(screen), "Cancel alarm");
    dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals(0, AlarmStore.alarms(app).length());
    assertNull(alarmManager().getNextAlarmClock());
    assertTrue(Phone.shows(Phone.root(screen), "No alarms scheduled."));
  }

  /**
   * Before any grant, each of the three lines needs permission and the test button is disabled.
   * Each allow button leads somewhere different: a runtime request for POST_NOTIFICATIONS, the
   * exact-alarm settings action, and the full-screen-intent settings action. Only the first two
   * are checked again after the grant, on a freshly built screen.
   */
  @Test public void readyToRingShowsEachStateWithItsButton() {
    AlarmSettingsActivity screen = alarms();
    assertTrue(Phone.shows(Phone.root(screen), "Notifications · Needs permission"));
    assertTrue(Phone.shows(Phone.root(screen), "Exact alarms · Needs permission"));
    assertTrue(Phone.shows(Phone.root(screen), "Lock screen display · Needs permission"));
    assertFalse(Phone.button(Phone.root(screen), "Test alarm in 15 seconds").isEnabled());
    Phone.tap(Phone.root(screen), "Allow notifications");
    assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
    Phone.tap(Phone.root(screen), "Allow alarms & reminders");
    assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", shadowOf(screen).getNextStartedActivity().getAction());
    Phone.tap(Phone.root(screen), "Allow lock screen alarm display");
    assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", shadowOf(screen).getNextStartedActivity().getAction());

    Phone.grantAlarms();
    screen = alarms();
    assertTrue(Phone.shows(Phone.root(screen), "Notifications · Allowed"));
    assertTrue(Phone.shows(Phone.root(screen), "Exact alarms · Allowed"));
    assertNull(Phone.button(Phone.root(screen), "Allow notifications"));
    assertNull(Phone.button(Phone.root(screen), "Allow alarms & reminders"));
  }

  @Test public void voiceDraftForAlarmsOpensEditorWithItsName() {
    Phone.grantAlarms();
    // The line break and the runs of spaces must be collapsed to single spaces in the editor that
    // opens when the screen starts.
    LocketDraft.stageForAlarm("Pick up\n the   parcel", SystemClock.elapsedRealtime());
    alarms();
    assertEquals("Pick up the parcel", ((EditText) Phone.views(dialog().getWindow().getDecorView(), EditText.class).get(0)).getText().toString());
  }

  /** Fires the next scheduled alarm as Android would and starts the ring service it asks for. */
  private ServiceController<RingService> ring() {
    ShadowAlarmManager shadow = shadowOf(alarmManager());
    // Alarms are due by wall-clock time, which Robolectric leaves running: wait until it is due.
    long wait = alarmManager().getNextAlarmClock().getTriggerTime() - System.currentTimeMillis();
    if (wait > 0) { try { Thread.sleep(wait); } catch (InterruptedException e) { throw new AssertionError(e); } }
    // Firing the alarm and idling runs the receiver, which must start RingService. The service is
    // then built with that same intent; startCommand(0, 1) passes flags 0 and start id 1.
    shadow.fireAlarm(shadow.peekNextScheduledAlarm());
    ShadowLooper.idleMainLooper();
    Intent start = shadowOf(app).getNextStartedService();
    assertEquals(RingService.class.getName(), start.getComponent().getClassName());
    return Robolectric.buildService(RingService.class, start).create().startCommand(0, 1);
  }

  @Test public void testAlarmRingsAndReportsScheduledFiredCompleted() throws Exception {
    Phone.grantAlarms();
    AlarmSettingsActivity screen = alarms();
    Phone.tap(Phone.root(screen), "Test alarm in 15 seconds");
    assertTrue(Phone.shows(Phone.root(screen), "Test scheduled · "));
    RingService service = ring().get();
    // The foreground notification must carry a full-screen intent aimed at RingActivity, and the
    // tone must play on a loop.
    Notification shown = shadowOf(service).getLastForegroundNotification();
    assertNotNull(shown.fullScreenIntent);
    assertEquals(RingActivity.class.getName(), shadowOf(shown.fullScreenIntent).getSavedIntent().getComponent().getClassName());
    assertTrue(service.sound.isPlaying());
    assertTrue(service.sound.isLooping());
    screen = alarms();
    assertTrue(Phone.shows(Phone.root(screen), "Test fired · waiting for your answers"));
    assertTrue(Phone.shows(Phone.root(screen), "Ringing"));
    Phone.tap(Phone.root(screen), "Open ringing alarm");
    Intent open = shadowOf(screen).getNextStartedActivity();
    RingActivity ringing = Robolectric.buildActivity(RingActivity.class, open).setup().get();
    // Three right answers finish the screen and stop the service, and the alarm screen then
    // reports the completed test.
    for (int sum = 0; sum < 3; sum++) answer(ringing, true);
    assertTrue(ringing.isFinishing());
    assertEquals(RingService.class.getName(), shadowOf(ringing).getNextStoppedService().getComponent().getClassName());
    assertTrue(Phone.shows(Phone.root(alarms()), "Last test · three sums completed at "));
  }

  private static void answer(RingActivity ringing, boolean right) {
    // Assumes the question has the form "a + b" with single spaces, so tokens 0 and 2 are the
    // operands. For example "37 + 45" gives 82, and a wrong answer sends 83.
    String[] sum = ringing.question.getText().toString().split(" ");
    int value = Integer.parseInt(sum[0]) + Integer.parseInt(sum[2]);
    ringing.input.setText(String.valueOf(right ? value : value + 1));
    Phone.tap(Phone.root(ringing), "Check answer");
  }

  /**
   * Overwrites the whole "alarms" list with one entry that fell due a second ago. commit() writes
   * synchronously, so the activity or service built next reads it.
   */
  private JSONObject storeAlarm(String challenge, String meetingUrl) throws Exception {
    JSONObject alarm = new JSONObject().put("id", java.util.UUID.randomUUID().toString()).put("title", "Standup")
        .put("due", java.time.Instant.ofEpochMilli(System.currentTimeMillis() - 1_000).toString())
        .put("challenge", challenge).put("localOnly", true);
    if (meetingUrl != null) alarm.put("meetingUrl", meetingUrl);
    AlarmStore.prefs(app).edit().putString("alarms", new JSONArray().put(alarm).toString()).commit();
    return alarm;
  }

  /**
   * A wrong sum leaves progress at 0 of 3. The meeting button already works at 1 of 3, and
   * responded and openedMeeting must be stored before the link is started. An http meeting link
   * gets no meeting button, and challenge "none" can be dismissed directly.
   */
  @Test public void ringScreenRefusesWrongSumsAndOpensMeetingOnlyAfterSaving() throws Exception {
    JSONObject alarm = storeAlarm("math", "https://meet.google.com/abc-defg-hij");
    RingActivity ringing = Robolectric.buildActivity(RingActivity.class, new Intent(app, RingActivity.class).putExtra("id", alarm.getString("id"))).setup().get();
    answer(ringing, false);
    assertEquals("That one isn’t quite right. Try again.", ringing.status.getText().toString());
    assertEquals("0 of 3 completed", ringing.progress.getText().toString());
    answer(ringing, true);
    assertEquals("1 of 3 completed", ringing.progress.getText().toString());
    Phone.tap(Phone.root(ringing), "Yes · open meeting and respond");
    assertTrue(AlarmStore.find(app, alarm.getString("id")).getBoolean("responded"));
    assertTrue(AlarmStore.find(app, alarm.getString("id")).getBoolean("openedMeeting"));
    Intent meeting = shadowOf(ringing).getNextStartedActivity();
    assertEquals("https://meet.google.com/abc-defg-hij", meeting.getDataString());
    assertTrue(ringing.isFinishing());

    JSONObject plain = storeAlarm("none", "http://meet.google.com/insecure");
    ringing = Robolectric.buildActivity(RingActivity.class, new Intent(app, RingActivity.class).putExtra("id", plain.getString("id"))).setup().get();
    assertNull(Phone.button(Phone.root(ringing), "Yes · open meeting and respond"));
    Phone.tap(Phone.root(ringing), "I’m here · dismiss alarm");
    assertTrue(AlarmStore.find(app, plain.getString("id")).getBoolean("responded"));
    assertTrue(ringing.isFinishing());
  }

  @Test public void ringFallsBackToNotificationToneWhenAlarmToneCannotPlay() throws Exception {
    Phone.grantAlarms();
    // The alarm tone now fails with an IOException while the notification tone is registered, so a
    // playing sound proves the service switched tones.
    ShadowMediaPlayer.addException(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new IOException("missing tone"));
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
        new ShadowMediaPlayer.MediaInfo(1_000, 0));
    JSONObject alarm = storeAlarm("math", null);
    RingService service = Robolectric.buildService(RingService.class, new Intent(app, RingService.class).putExtra("id", alarm.getString("id"))).create().startCommand(0, 1).get();
    assertNotNull(service.sound);
    assertTrue(service.sound.isPlaying());
  }

  @Test public void ringScreenClosesWhenAnsweredElsewhere() throws Exception {
    JSONObject alarm = storeAlarm("math", null);
    RingActivity ringing = Robolectric.buildActivity(RingActivity.class, new Intent(app, RingActivity.class).putExtra("id", alarm.getString("id"))).setup().get();
    // Two seconds of looper time without a response must leave the screen open. After
    // AlarmStore.respond, another two seconds must be enough for the screen to notice and finish.
    ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
    assertFalse(ringing.isFinishing());
    AlarmStore.respond(app, alarm, false);
    ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
    assertTrue(ringing.isFinishing());
  }

  @Test public void policyWindowsAndMathChallenge() {
    // The fixed now keeps the window edges exact. A new time must be at least 2000 ms and at most
    // MAX_AHEAD ahead. shouldSchedule accepts a due time up to RECOVERY_WINDOW in the past, not 1
    // ms more; it refuses beyond MAX_AHEAD or when either flag is true. Occurrences 1 ms apart are
    // not the same.
    long now = 1_000_000_000_000L;
    assertTrue(AlarmPolicy.validNewTime(now + 2_000, now));
    assertFalse(AlarmPolicy.validNewTime(now + 1_999, now));
    assertTrue(AlarmPolicy.validNewTime(now + AlarmPolicy.MAX_AHEAD, now));
    assertFalse(AlarmPolicy.validNewTime(now + AlarmPolicy.MAX_AHEAD + 1, now));
    assertTrue(AlarmPolicy.shouldSchedule(now - AlarmPolicy.RECOVERY_WINDOW, now, false, false));
    assertFalse(AlarmPolicy.shouldSchedule(now - AlarmPolicy.RECOVERY_WINDOW - 1, now, false, false));
    assertFalse(AlarmPolicy.shouldSchedule(now, now, true, false));
    assertFalse(AlarmPolicy.shouldSchedule(now, now, false, true));
    assertFalse(AlarmPolicy.shouldSchedule(now + AlarmPolicy.MAX_AHEAD + 1, now, false, false));
    assertTrue(AlarmPolicy.keepLocal(0, now, false, true));
    assertFalse(AlarmPolicy.keepLocal(now - AlarmPolicy.RECOVERY_WINDOW - 1, now, false, false));
    assertFalse(AlarmPolicy.keepLocal(now, now, true, true));
    assertTrue(AlarmPolicy.isTest(true, false, AlarmPolicy.TEST_TITLE, AlarmPolicy.TEST_BODY));
    assertFalse(AlarmPolicy.isTest(false, true, AlarmPolicy.TEST_TITLE, AlarmPolicy.TEST_BODY));
    assertFalse(AlarmPolicy.sameOccurrence(now, "a", now + 1, "a"));

    // A seed of 9 gives three sums and a seed of 0 gives one. Non-numbers and wrong answers leave
    // the count unchanged. Each answer lies between 12 and 100, surrounding spaces are accepted,
    // and after the last sum every submit returns false.
    MathChallenge challenge = new MathChallenge(9);
    assertEquals(3, challenge.remaining());
    assertEquals(1, new MathChallenge(0).remaining());
    assertFalse(challenge.submit("twelve"));
    assertFalse(challenge.submit(String.valueOf(challenge.answer() + 1)));
    assertEquals(3, challenge.remaining());
    for (int i = 0; i < 3; i++) {
      assertTrue(challenge.answer() >= 12 && challenge.answer() <= 100);
      assertTrue(challenge.submit(" " + challenge.answer() + " "));
    }
    assertEquals(0, challenge.remaining());
    assertFalse(challenge.submit(String.valueOf(challenge.answer())));
  }
}
