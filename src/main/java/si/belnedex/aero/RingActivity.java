/*
 * Full-screen alarm screen that shows over the lock screen, keeps the display on and stays open
 * until the user responds. It loads the alarm named by the id extra from AlarmStore and closes at
 * once if that alarm is missing or already answered. It offers either three arithmetic sums or a
 * single dismiss button, plus an optional meeting card. While resumed, it polls the store every
 * two seconds. respond saves the answer, stops RingService, calls AlarmStore.restore and closes.
 */
package si.belnedex.aero;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public final class RingActivity extends Activity {
  AlarmUi ui;
  LinearLayout root;
  JSONObject alarm;
  MathChallenge challenge;
  String id;
  EditText input;
  TextView question;
  TextView progress;
  TextView status;
  final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Keeps polling only while the stored alarm exists, is unanswered and is the same occurrence as
   * the copy loaded here, with the same due time and challenge; deletion, a response saved
   * elsewhere or a changed occurrence closes the screen.
   */
  final Runnable checkResponse = new Runnable() {
    @Override
    public void run() {
      JSONObject current = AlarmStore.find(RingActivity.this, id);
      if (current != null
          && !current.optBoolean("responded")
          && AlarmPolicy.sameOccurrence(AlarmStore.due(alarm), alarm.optString("challenge"),
          AlarmStore.due(current), current.optString("challenge"))) {
        handler.postDelayed(this, 2_000L);
      } else {
        finish();
      }
    }
  };

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    // setShowWhenLocked and setTurnScreenOn exist from API 27; older versions use the window
    // flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    } else {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    id = getIntent().getStringExtra("id");
    alarm = AlarmStore.find(this, id);
    if (alarm == null || alarm.optBoolean("responded")) { finish(); return; }
    // Restores the number of sums still to solve after recreation, and starts at 3 otherwise.
    challenge = new MathChallenge(state == null ? 3 : state.getInt("remaining", 3));
    draw();
  }

  void draw() {
    // Builds the whole layout afresh, so onNewIntent can redraw it for a different alarm.
    ui = new AlarmUi(this);
    root = ui.start();
    ui.header("Aero", "Alarm");
    ui.label(root, alarm.optString("title"), 27, false);
    if (!alarm.optString("body").isEmpty()) ui.label(root, alarm.optString("body"), 15, true);

    LinearLayout challengeCard = ui.card("math".equals(alarm.optString("challenge"))
        ? "Three little sums"
        : "Your response");
    // Created in both branches, so respond and checkAnswer can always write to it.
    status = ui.label(challengeCard, "The alarm keeps ringing until you respond.", 13, true);
    if ("math".equals(alarm.optString("challenge"))) {
      progress = ui.label(challengeCard, "", 13, true);
      question = ui.label(challengeCard, "", 32, false);
      input = new EditText(this);
      input.setTextColor(ui.ink);
      input.setHintTextColor(ui.muted);
      input.setTextSize(22);
      input.setInputType(InputType.TYPE_CLASS_NUMBER);
      input.setImeOptions(EditorInfo.IME_ACTION_DONE);
      input.setHint("Your answer");
      input.setMinHeight(ui.dp(54));
      challengeCard.addView(input);
      showQuestion();
      // The keyboard's Done key checks the answer, just like the button.
      input.setOnEditorActionListener((field, action, key) -> {
        if (action == EditorInfo.IME_ACTION_DONE) { checkAnswer(); return true; }
        return false;
      });
      ui.button(challengeCard, "Check answer", true, this::checkAnswer);
    } else {
      ui.button(challengeCard, "I’m here · dismiss alarm", true, () -> respond(false));
    }

    // The meeting card appears only for a URL that AlarmStore.validMeeting accepts.
    if (AlarmStore.validMeeting(alarm.optString("meetingUrl"))) {
      LinearLayout meeting = ui.card("Your meeting is ready");
      ui.label(meeting,
          "Open the provider’s joining screen. Opening the link records your response; it does not confirm attendance.",
          13, true);
      ui.button(meeting, "Yes · open meeting and respond", false, () -> {
        String url = alarm.optString("meetingUrl");
        // The link opens only after the response is saved; if saving fails, the status shows the
        // error and nothing opens.
        if (respond(true)) {
          try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
          } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No app could open this meeting link.", Toast.LENGTH_LONG).show();
          }
        }
      });
      ui.button(meeting, "No · dismiss this alarm", false, () -> respond(false));
    }
    ui.label(root,
        "You can leave this screen and return from the alarm notification. The sound continues until a response is saved.",
        12, true);
  }

  void showQuestion() {
    // Example: with 2 sums remaining, this shows "1 of 3 completed".
    progress.setText((3 - challenge.remaining()) + " of 3 completed");
    question.setText(challenge.question());
    input.setText("");
  }

  void checkAnswer() {
    if (!challenge.submit(input.getText().toString())) {
      status.setText("That one isn’t quite right. Try again.");
      // Selecting the wrong answer lets the next keystrokes replace it.
      input.selectAll();
      return;
    }
    // The last correct sum saves the response as not opened.
    if (challenge.remaining() == 0) { respond(false); return; }
    status.setText("You’ve got it. Keep going.");
    showQuestion();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Removing the callback first keeps only one polling chain, even if onResume repeats without
    // an onPause.
    handler.removeCallbacks(checkResponse);
    handler.postDelayed(checkResponse, 2_000L);
  }

  @Override
  protected void onPause() {
    handler.removeCallbacks(checkResponse);
    super.onPause();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    String next = intent.getStringExtra("id");
    // A repeat intent for the same alarm keeps the current progress; a different id starts over
    // with three new sums.
    if (id != null && id.equals(next)) return;
    id = next;
    alarm = AlarmStore.find(this, id);
    if (alarm == null || alarm.optBoolean("responded")) { finish(); return; }
    challenge = new MathChallenge(3);
    draw();
  }

  boolean respond(boolean opened) {
    try {
      AlarmStore.respond(this, alarm, opened);
      // The sound service is stopped only after the save succeeds, so a failed save leaves the
      // alarm ringing, as the screen text promises.
      stopService(new Intent(this, RingService.class));
      AlarmStore.restore(this);
      // Alarms marked localOnly skip the sync request.
      if (!alarm.optBoolean("localOnly")) SyncJob.requestSoon(this);
      finish();
      return true;
    } catch (Exception e) {
      status.setText("Could not save your response. Please try again.");
      return false;
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    // challenge is null when onCreate finished early for a missing or already answered alarm.
    if (challenge != null) state.putInt("remaining", challenge.remaining());
  }
}
