/*
 * Builds the alarm settings screen in code and keeps it in step with AlarmStore. Every change ends
 * in draw, which rebuilds the whole view tree from the stored alarms and preferences. Phone alarms
 * are entered through a dialog backed by an AlarmEditor draft, which survives recreation through
 * the instance state and is reopened on resume. Pairing comes from a picked file. Syncing runs
 * AlarmStore.sync on a background thread, guarded by the syncing flag, and then redraws on the UI
 * thread.
 */
package si.belnedex.aero;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AlarmSettingsActivity extends Activity {
  /**
   * Request codes that tell onActivityResult and onRequestPermissionsResult which request is
   * answering.
   */
  private static final int PAIRING_FILE = 100;
  private static final int NOTIFICATIONS = 200;
  /**
   * draw replaces ui, root and syncStatus every time it runs, so references to older views go
   * stale after each redraw.
   */
  private AlarmUi ui; private LinearLayout root; private TextView syncStatus;
  /**
   * editor holds the pending alarm draft and editorVisible says whether its dialog is showing.
   * syncing blocks a second sync while one is running.
   */
  private AlarmEditor editor; private boolean editorVisible, syncing;
  /**
   * The editor's dialog, dismissed in onDestroy so its window does not outlive this activity.
   */
  private AlertDialog editorDialog;
  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    // Only the draft's time and maths flag come back after recreation, and its title starts empty.
    // onResume later reopens the dialog because it finds a non-null editor with editorVisible
    // false.
    if (state != null && state.containsKey("alarmEditorTime")) { editor=new AlarmEditor(); editor.time=LocalDateTime.parse(state.getString("alarmEditorTime")); editor.maths=state.getBoolean("alarmEditorMaths", true); }
  }

  /**
   * The time is stored as ISO text so that onCreate can rebuild it with LocalDateTime.parse.
   */
  @Override protected void onSaveInstanceState(Bundle state) {
    if (editor != null) { state.putString("alarmEditorTime", editor.time.toString()); state.putBoolean("alarmEditorMaths", editor.maths); }
    super.onSaveInstanceState(state);
  }

  /**
   * The draft was already saved with the instance state, so a recreated activity reopens it.
   */
  @Override protected void onDestroy() { if (editorDialog != null) editorDialog.dismiss(); super.onDestroy(); }

  @Override public void onResume() {
    super.onResume(); AlarmStore.restore(this); draw();
    // Automatic sync runs at most once a minute. The attempt time is stored before sync starts, so
    // a failed sync still counts. For example, a resume 30 seconds after an attempt skips the
    // sync, and one 61 seconds after runs it.
    if (paired() && System.currentTimeMillis()-AlarmStore.prefs(this).getLong("lastAutoAttempt",0)>60_000) {
      AlarmStore.prefs(this).edit().putLong("lastAutoAttempt",System.currentTimeMillis()).apply();
      sync();
    }
    // A non-empty string taken from LocketDraft starts a fresh draft and replaces any restored
    // one. When the string is empty, a restored draft whose dialog is closed is shown again.
    String voiceDraft=LocketDraft.takeForAlarm(SystemClock.elapsedRealtime());
    if (!voiceDraft.isEmpty()) {
      editor=new AlarmEditor();
      // Runs of whitespace become single spaces, then the title is cut to MAX_TITLE chars. If the
      // cut would end on a high surrogate, one char fewer is kept, so a 161-char title whose 160th
      // char starts a surrogate pair keeps 159 chars.
      String title=voiceDraft.replaceAll("\\s+"," ").trim();
      int keep=Math.min(title.length(), AlarmPolicy.MAX_TITLE);
      if (keep>0 && Character.isHighSurrogate(title.charAt(keep-1))) keep--;
      editor.title=title.substring(0,keep); draw(); showEditor();
    } else if (editor != null && !editorVisible) showEditor();
  }

  /**
   * The phone counts as paired when a non-empty pairing string is stored.
   */
  private boolean paired() { return !AlarmStore.prefs(this).getString("pairing","").isEmpty(); }

  /**
   * From API 33 the runtime POST_NOTIFICATIONS grant is also required.
   */
  private boolean notifications() { return AlarmStore.canNotify(this) && (Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)==PackageManager.PERMISSION_GRANTED); }

  /**
   * Before API 34, full-screen display needs no user grant, so it is reported as allowed.
   */
  private boolean fullscreen() { return Build.VERSION.SDK_INT<Build.VERSION_CODES.UPSIDE_DOWN_CAKE || getSystemService(NotificationManager.class).canUseFullScreenIntent(); }

  private String when(long at) { Date date=new Date(at); return new SimpleDateFormat("d MMM",Locale.getDefault()).format(date)+" · "+DateFormat.getTimeFormat(this).format(date); }

  private void tell(String message) { Toast.makeText(this,message,Toast.LENGTH_LONG).show(); }

  /**
   * Builds the screen from nothing. A new AlarmUi and root replace the old ones, the cards are
   * added from top to bottom, and the phone navigation is attached last.
   */
  private void draw() {
    ui=new AlarmUi(this); root=ui.start();
    ui.header("Alarms","Set an alarm on this phone or bring in reminders from Aero.");
    LinearLayout next=ui.card("Your next alarms");
    // Reuses any existing draft rather than throwing away what was already entered.
    ui.button(next,"Set a phone alarm",true,() -> {if(editor==null) editor=new AlarmEditor(); showEditor();});
    drawUpcoming(next);
    drawPermissions(); drawConnection(); drawTest();
    ui.label(root,"Preview "+BuildConfig.VERSION_NAME+" · Android "+Build.VERSION.RELEASE,11,true);
    PhoneNav.attach(ui,PhoneNav.Screen.ALARMS);
  }

  private void drawUpcoming(LinearLayout parent) {
    JSONArray all=AlarmStore.alarms(this); ArrayList<JSONObject> shown=new ArrayList<>();
    long now=System.currentTimeMillis(); String ringing=AlarmStore.prefs(this).getString("activeRingId","");
    // An alarm is listed only if it has no response and is either ringing or fell due no more than
    // RECOVERY_WINDOW ago. For example, at 10:20 an alarm due at 10:10 is listed, but one due at
    // 10:00 is listed only if its id is the ringing one.
    for(int index=0;index<all.length();index++) { JSONObject alarm=all.optJSONObject(index); if(alarm!=null && !alarm.optBoolean("responded") && (ringing.equals(alarm.optString("id")) || AlarmStore.due(alarm)>=now-AlarmPolicy.RECOVERY_WINDOW)) shown.add(alarm); }
    shown.sort(Comparator.comparingLong(AlarmStore::due));
    if(shown.isEmpty()) ui.label(parent,"No alarms scheduled.",13,true);
    for(JSONObject alarm:shown) { String id=alarm.optString("id"); boolean local=alarm.optBoolean("localOnly"); boolean active=ringing.equals(id);
      ui.label(parent,alarm.optString("title"),15,false); ui.label(parent,(active?"Ringing":when(AlarmStore.due(alarm)))+(local?" · This phone only":" · Synced from Aero")+("math".equals(alarm.optString("challenge"))?" · Three sums":" · Tap to dismiss"),12,true);
      // A ringing alarm links to RingActivity instead of offering cancel. Synced alarms and tests
      // never get a cancel button, and any exception from cancelLocal is shown as a toast.
      if(active) ui.button(parent,"Open ringing alarm",false,() -> startActivity(new Intent(this,RingActivity.class).putExtra("id",id)));
      else if(local && !AlarmStore.isTest(alarm)) ui.button(parent,"Cancel alarm",false,() -> new AlertDialog.Builder(this).setTitle("Cancel this alarm?").setMessage(alarm.optString("title")).setNegativeButton("Keep alarm",null).setPositiveButton("Cancel alarm",(dialog,which) -> {try{AlarmStore.cancelLocal(this,id);draw();tell("Alarm cancelled.");}catch(Exception error){tell(error.getMessage());}}).show()).setContentDescription("Cancel alarm: "+alarm.optString("title")); }
  }

  /**
   * Each requirement shows its state. When one is missing, a button leads to the grant screen for
   * it, but the exact-alarm and lock-screen buttons appear only from API 31 and API 34.
   */
  private void drawPermissions() { LinearLayout card=ui.card("Ready to ring"); ui.label(card,"Notifications · "+(notifications()?"Allowed":"Needs permission"),14,false);
    // Asks for the runtime permission while it can still be requested. Otherwise it opens this
    // app's notification settings.
    if(!notifications()) ui.button(card,"Allow notifications",false,() -> {if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},NOTIFICATIONS); else settings(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(Settings.EXTRA_APP_PACKAGE,getPackageName()));});
    ui.label(card,"Exact alarms · "+(AlarmStore.canAlarm(this)?"Allowed":"Needs permission"),14,false);
    if(!AlarmStore.canAlarm(this) && Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) ui.button(card,"Allow alarms & reminders",false,() -> settings(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:"+getPackageName()))));
    ui.label(card,"Lock screen display · "+(fullscreen()?"Allowed":"Needs permission"),14,false);
    if(!fullscreen() && Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ui.button(card,"Allow lock screen alarm display",false,() -> settings(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:"+getPackageName()))));
    ui.label(card,"Android's alarm volume, Do Not Disturb and battery settings can affect delivery.",12,true); }

  /**
   * syncStatus is a polite live region, so accessibility services announce sync errors that are
   * written into it later.
   */
  private void drawConnection() { boolean linked=paired(); LinearLayout card=ui.card(linked?"Synced reminders":"Sync reminders from Aero"); syncStatus=ui.label(card,linked?AlarmStore.prefs(this).getString("deviceName","Android phone"):"Optional. Pair to receive reminders and meeting links from your Aero account.",14,true); syncStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    // During a sync the button reads Syncing… and is disabled. A lastSync of 0 means no sync has
    // happened yet.
    if(linked) { ui.button(card,syncing?"Syncing…":"Sync now",false,this::sync).setEnabled(!syncing); long last=AlarmStore.prefs(this).getLong("lastSync",0); ui.label(card,last==0?"Not synced yet":"Last sync · "+when(last),12,true); String warning=AlarmStore.prefs(this).getString("syncWarning",""); if(!warning.isEmpty()) ui.label(card,warning,13,true); ui.button(card,"Set a synced reminder",false,() -> open("https://webapp.example/aero/today/?new=reminder")); ui.label(card,"Aero syncs on open and periodically in the background. Android can defer a background sync.",12,true); }
    else ui.button(card,"Pair this phone in Aero",false,() -> open("https://webapp.example/aero/models/?connect=android"));
    // The picked document comes back through onActivityResult with PAIRING_FILE.
    ui.button(card,linked?"Import a new pairing file":"Import private pairing file",false,() -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE),PAIRING_FILE));
    if(linked) ui.button(card,"Unpair this phone",false,() -> new AlertDialog.Builder(this).setTitle("Unpair phone?").setMessage("This removes synced reminders from this phone. Alarms you set on the phone stay here.").setNegativeButton("Cancel",null).setPositiveButton("Unpair",(dialog,which) -> {try{AlarmStore.unpair(this);draw();}catch(Exception error){syncStatus.setText(error.getMessage());}}).show()); }

  /**
   * Each stored test timestamp is compared with the scheduled time, so only events from the latest
   * test count. The status is completed if a response is at or after that time, fired if only the
   * firing is, and scheduled otherwise.
   */
  private void drawTest() { LinearLayout card=ui.card("Try a maths alarm"); ui.label(card,"Set a test for 15 seconds from now, then lock your phone. Solve three sums to stop it.",13,true); Button set=ui.button(card,"Test alarm in 15 seconds",false,() -> {try{AlarmStore.test(this);draw();tell("Test alarm scheduled. Lock your phone now.");}catch(Exception error){tell(error.getMessage());}}); set.setEnabled(notifications()&&AlarmStore.canAlarm(this)); if(!set.isEnabled()) ui.label(card,"Allow notifications and exact alarms above before testing.",12,true); long test=AlarmStore.prefs(this).getLong("testScheduled",0); long fired=AlarmStore.prefs(this).getLong("testFired",0); long responded=AlarmStore.prefs(this).getLong("testResponded",0); if(test>0) ui.label(card,responded>=test?"Last test · three sums completed at "+when(responded):fired>=test?"Test fired · waiting for your answers":"Test scheduled · "+when(test),12,true); }

  private void showEditor() {
    // Callbacks use this local reference because the dismiss listener clears the field.
    AlarmEditor draft=editor; if(draft==null) return;
    // Without both grants the draft is kept but no dialog opens. onRequestPermissionsResult or
    // onResume reopens it once the grants are there.
    if(!notifications()||!AlarmStore.canAlarm(this)) {tell("Open Ready to ring and allow notifications and exact alarms. Then return here to save."); return;}
    LinearLayout form=new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(ui.dp(24),ui.dp(6),ui.dp(24),ui.dp(4));
    ui.label(form,"Choose when to ring. This one-time alarm stays on this phone.",14,true);
    EditText title=new EditText(this); title.setHint("Alarm name (optional)"); title.setContentDescription("Alarm name"); title.setSingleLine(true); title.setSaveEnabled(false); title.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES); title.setFilters(new InputFilter[]{new InputFilter.LengthFilter(AlarmPolicy.MAX_TITLE)}); title.setText(draft.title); form.addView(title);
    // The buttons start with empty labels and no-op actions. refresh sets their labels and their
    // real listeners are attached below.
    Button dateButton=ui.button(form,"",false,() -> {}); Button timeButton=ui.button(form,"",false,() -> {});
    Runnable refresh=() -> {Date shown=Date.from(draft.time.atZone(ZoneId.systemDefault()).toInstant()); dateButton.setText("Date · "+DateFormat.getMediumDateFormat(this).format(shown)); timeButton.setText("Time · "+DateFormat.getTimeFormat(this).format(shown));};
    // DatePickerDialog counts months from zero, hence month+1 and getMonthValue()-1. The hour and
    // minute are kept.
    dateButton.setOnClickListener(view -> new DatePickerDialog(this,(picker,year,month,day)->{draft.time=LocalDateTime.of(year,month+1,day,draft.time.getHour(),draft.time.getMinute());refresh.run();},draft.time.getYear(),draft.time.getMonthValue()-1,draft.time.getDayOfMonth()).show());
    timeButton.setOnClickListener(view -> new TimePickerDialog(this,(picker,hour,minute)->{draft.time=draft.time.withHour(hour).withMinute(minute);refresh.run();},draft.time.getHour(),draft.time.getMinute(),DateFormat.is24HourFormat(this)).show());
    refresh.run();
    CheckBox maths=new CheckBox(this); maths.setText("Solve three sums to stop"); maths.setChecked(draft.maths); maths.setMinHeight(ui.dp(48)); maths.setOnCheckedChangeListener((button,checked)->draft.maths=checked); form.addView(maths);
    TextView validation=ui.label(form,"",14,false); validation.setVisibility(View.GONE); validation.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    ScrollView scroller=new ScrollView(this); scroller.addView(form);
    // The positive button gets its click listener only after show, so a failed save leaves the
    // dialog open instead of closing it automatically.
    AlertDialog dialog=editorDialog=new AlertDialog.Builder(this).setTitle("Set a phone alarm").setView(scroller).setNegativeButton("Cancel",null).setPositiveButton("Save alarm",null).create();
    // Any dismissal, whether saved or cancelled, drops the draft, so onResume will not reopen it.
    dialog.setOnDismissListener(closed->{editorVisible=false;editor=null;}); dialog.show(); editorVisible=true;
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button->{
      // The local time must map to exactly one instant. A daylight-saving gap gives no offsets and
      // an overlap gives two, and both are refused. For example, where clocks jump from 02:00 to
      // 03:00, a time of 02:30 fails. An empty name becomes the default title. Errors are shown
      // inline, a generic text replaces a null message, and the form scrolls to show it.
      try{List<ZoneOffset> offsets=ZoneId.systemDefault().getRules().getValidOffsets(draft.time); if(offsets.isEmpty()) throw new IllegalArgumentException("The clock skips this time. Choose a different time."); if(offsets.size()>1) throw new IllegalArgumentException("The clock shows this time twice. Choose a time outside that hour."); long due=draft.time.toInstant(offsets.get(0)).toEpochMilli(); String name=title.getText().toString().trim(); AlarmStore.addLocal(this,name.isEmpty()?"Aero alarm":name,due,maths.isChecked()); dialog.dismiss(); draw(); tell("Alarm saved for "+when(due)+".");}
      catch(Exception error){validation.setText(error.getMessage()==null?"Could not save this alarm.":error.getMessage());validation.setVisibility(View.VISIBLE);scroller.post(()->scroller.fullScroll(ScrollView.FOCUS_DOWN));}
    });
  }

  /**
   * If a device has no such settings screen, a toast points to the app settings instead.
   */
  private void settings(Intent intent) { try{startActivity(intent);}catch(ActivityNotFoundException error){tell("Open Aero's app settings to manage permissions.");} }
  /**
   * Passes the link to MainActivity as intent data, then closes this screen.
   */
  private void open(String target) { startActivity(new Intent(this,MainActivity.class).setData(Uri.parse(target))); finish(); }
  /**
   * The syncing flag is read and set on the UI thread. The work runs on a new thread and reports
   * back through runOnUiThread, where the flag is always cleared. Views are touched only if the
   * activity is still alive.
   */
  private void sync() { if(syncing) return; syncing=true; draw(); new Thread(() -> {String message=null; try{AlarmStore.sync(this);}catch(Exception error){message=error.getMessage()==null?"Could not sync. Check your connection and pairing.":error.getMessage();} String finalMessage=message; runOnUiThread(() -> {syncing=false; if(isFinishing()||isDestroyed()) return; draw(); if(finalMessage!=null) syncStatus.setText(finalMessage); else tell("Synced your reminders.");});}).start(); }
  /**
   * After any answer the screen is redrawn. A waiting draft reopens only when both grants are now
   * present.
   */
  @Override public void onRequestPermissionsResult(int request,String[] permissions,int[] results) {super.onRequestPermissionsResult(request,permissions,results);AlarmStore.restore(this);draw();if(editor!=null && !editorVisible && notifications() && AlarmStore.canAlarm(this)) showEditor();}
  @Override public void onActivityResult(int request,int result,Intent data) { super.onActivityResult(request,result,data);
    // Cancelled picks, other request codes and results without a URI are ignored.
    if(request!=PAIRING_FILE || result!=RESULT_OK || data==null || data.getData()==null) return;
    // The file is read with a limit of 12_000 and parsed before any confirmation is asked. Pairing
    // happens only on Pair phone, followed by a redraw and an immediate sync.
    try(InputStream source=getContentResolver().openInputStream(data.getData())) { JSONObject pairing=new JSONObject(AlarmStore.read(source,12_000)); new AlertDialog.Builder(this).setTitle("Pair this phone with Aero?").setMessage("This phone will read reminders and meeting links, schedule alarms and acknowledge your responses. It reports basic sync and permission status to your Aero account. Existing phone-only alarms stay here.").setNegativeButton("Cancel",null).setPositiveButton("Pair phone",(dialog,which)->{try{AlarmStore.pair(this,pairing);draw();sync();}catch(Exception error){syncStatus.setText(error.getMessage());}}).show();}
    catch(Exception error){tell("Could not read this pairing file.");} }
  /**
   * A new draft starts one hour from now with seconds and nanos zeroed, so a draft made at
   * 14:37:52 starts at 15:37:00.
   */
  private static final class AlarmEditor { String title=""; LocalDateTime time=LocalDateTime.now().plusHours(1).withSecond(0).withNano(0); boolean maths=true; }
}
